package unnamed;

/**
 * The user's game-services account as the support report shows it: signed in while automatic sign-in is on,
 * which the games service sets on connecting and clears on sign-out or failure.
 */
public class Account
{
    public boolean isLoggedIn()
    {
        return AppComponents.getInstance().getSettings().isAutoSignIn();
    }
}
