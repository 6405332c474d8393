/*
 * Builds and drives the app's navigation drawer. buildItems assembles a tree of MenuItem nodes
 * keyed by numeric id and records each one in itemsById, and getItemView rebinds the rows whose
 * content depends on live settings, progress, billing and support data. A header inflated once
 * into the ListView shows the current level's word progress and the games-service sign-in
 * controls, and a separate follow strip holds social icons. Header and strip views carry integer
 * tags and are routed through onTaggedClick, which wraps them in throwaway MenuItems for
 * onItemClick. Drawer open and close, list readiness and submenu changes all call refreshTop and
 * the show/hide helpers, so the header appears only under ids 0 and 18 and the follow strip only
 * under id 17.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;

public class MenuPanel extends DrawerMenu {

    private View topLayout, shadowLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView progressIcon, backgroundImage, logoImage;
    /**
     * Maps menu ids to the items added by addItem; buildItems recreates it on every call, so
     * getItem only sees ids from the latest tree.
     */
    private SparseArray<MenuItem> itemsById;
    /**
     * Weak handle on the support row's icon so setNotificationState can repaint it after the row
     * was bound, without keeping a recycled row alive.
     */
    private WeakReference<ImageView> supportIconRef;
    private TextView followText;
    private TextView signInText, signOutText, accountText;
    private View followLayout, signInLayout, signOutLayout;
    private ImageView gpsIcon, achievementsIcon;
    private View signOutView;

    /**
     * Static so a header already attached to a reused ListView can be found again when
     * bindListView skips inflating; once the referent is collected, the header fields are no
     * longer rebound.
     */
    private static WeakReference<View> headerView;

    public MenuPanel(Context context, DrawerMenu.Listener listener) {
        super(context, listener);
    }

    //**********************************    MENU ITEMS     ****************************************//
    private static int getLevelIcon(int level, boolean enabled) {
        // Both arrays are indexed directly by level, 1 beginner to 3 advanced; index 0 yields
        // resource 0 and any level outside 0..3 throws ArrayIndexOutOfBoundsException. For example
        // level 2 gives ic_int, or ic_int_disabled when enabled is false.
        int res[] = new int[]{
                0,
                R.drawable.ic_beg,
                R.drawable.ic_int,
                R.drawable.ic_adv
        };

        int resDis[] = new int[]{
                0,
                R.drawable.ic_beg_disabled,
                R.drawable.ic_int_disabled,
                R.drawable.ic_adv_disabled
        };

        return enabled ? res[level] : resDis[level];
    }

    /**
     * Resolves the title resource to text before delegating, so every item stores a plain string
     * title.
     */
    private MenuItem addItemByRes(int id, int titleRes, int iconRes, MenuItem.ItemType type, MenuItem parent) {
        return addItem(id, getString(titleRes), iconRes, type, parent);
    }

    private MenuItem addItemByRes(int id, int titleRes, int iconRes, MenuItem parent) {
        return addItem(id, getString(titleRes), iconRes, parent);
    }

    /**
     * Each item is both attached to its parent and registered in itemsById; SparseArray.append
     * with an id already present replaces the stored entry, so a reused id maps to the later item.
     */
    private MenuItem addItem(int id, String title, int iconRes, MenuItem.ItemType type, MenuItem parent) {
        MenuItem item = parent.addChild(id, title, iconRes, type, null);
        itemsById.append(id, item);
        return item;
    }

    /**
     * Defaults the row type to IT_DEFAULT.
     */
    private MenuItem addItem(int id, String title, int iconRes, MenuItem parent) {
        return addItem(id, title, iconRes, MenuItem.ItemType.IT_DEFAULT, parent);
    }

    /**
     * Used for the back rows 33 and 34: icon and title come from the registered item with that id.
     */
    private void bindItem(int itemId, View v) {
        ImageView imageView = (ImageView) v.findViewById(R.id.iv_item);
        TextView textView = (TextView) v.findViewById(R.id.tv_item);

        MenuItem item = getItem(itemId);
        imageView.setImageResource(item.iconRes);
        textView.setText(item.title);
        AppUtils.styleTextView(textView);
    }

    private void onTaggedClick(View view) {

        // Tags are Integer values set with setTag in bindFollowLayout and bindListView; the cast
        // unboxes them, so a view without a tag would throw here.
        int tag = (int) view.getTag();

        MenuItem item;

        // Social icons 6–9 and tag 38 keep the drawer open with an item of the same id; tag 35,
        // carried by every sign-in control, is remapped to item id 30; anything else, such as the
        // achievements tag 31, gets INM_CLOSE. For example tapping the account name sends an item
        // with id 30 and INM_STAY.
        switch (tag) {
            case 6:
            case 7:
            case 8:
            case 9:
                item = new MenuItem(tag, null, 0);
                item.setAction(MenuItem.ItemAction.INM_STAY);
                break;
            case 35:
                item = new MenuItem(30, null, 0);
                item.setAction(MenuItem.ItemAction.INM_STAY);
                break;
            case 38:
                item = new MenuItem(tag, null, 0);
                item.setAction(MenuItem.ItemAction.INM_STAY);
                break;
            default:
                item = new MenuItem(tag, null, 0);
                item.setAction(MenuItem.ItemAction.INM_CLOSE);
                break;
        }

        // The synthetic item is not in itemsById; it only carries an id and an action to the click
        // handler.
        onItemClick(item, view);
    }

    //************************************     LEVELS     *****************************************//

    private static String getProgressText(int level) {
        // Builds "open / total", e.g. 120 open words in a 3000-word course give "120 / 3000".
        int nWordsOpen = AppComponents.getInstance().getProgressStats().getOpenWordCount(level);
        int overall = CourseInfo.totalWords;
        return Integer.toString(nWordsOpen) + " / " + Integer.toString(overall);
    }

    /**
     * Indexed by level like getLevelIcon: level 0 gives 0 and values above 3 throw.
     */
    private static int getTopIcon(int level) {
        int res[] = new int[]{
                0,
                R.drawable.nd_top_beg,
                R.drawable.nd_top_int,
                R.drawable.nd_top_adv
        };

        return res[level];
    }

    private String getLevelLabel(int level) {
        int res = 0;

        // Only levels 1–3 produce a label, made of the nd_level string, a space and the level
        // name; any other level returns an empty string before any lookup.
        switch (level) {
            case 1:
                res = R.string.udiff_beginner;
                break;
            case 2:
                res = R.string.udiff_inter;
                break;
            case 3:
                res = R.string.udiff_advanced;
                break;
            default:
                return "";
        }

        return getString(R.string.nd_level) + " " + getString(res);
    }

    private void showTopLayout() {
        // Both views come from the list header and stay null until bindListView has found them.
        if (topLayout != null && shadowLayout != null) {
            topLayout.setVisibility(View.VISIBLE);
            shadowLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideTopLayout() {
        if (topLayout != null && shadowLayout != null) {
            topLayout.setVisibility(View.GONE);
            shadowLayout.setVisibility(View.GONE);
        }
    }

    private void showFollow() {
        // Follow views are bound in bindFollowLayout; setting the text on every show restores the
        // menu_follow string.
        if (followLayout != null)
            followLayout.setVisibility(View.VISIBLE);
        if (followText != null)
            followText.setText(getString(R.string.menu_follow));
    }

    private void hideFollow() {
        if (followLayout != null)
            followLayout.setVisibility(View.GONE);
    }

    private void refreshTop() {
        // With a current item, the header is shown only when its parent has id 0 or 18; for any
        // other parent the method hides it and returns before touching progress or sign-in state.
        // With no current item the check is skipped and everything refreshes.
        if (currentItem != null) {
            int parentId = currentItem.getParent().id;
            if (parentId == 0 || parentId == 18) {
                showTopLayout();
            } else {
                hideTopLayout();
                return;
            }
        }

        // progressBar, progressText and progressIcon are bound together in bindListView, so this
        // one null check covers all three.
        if (progressBar != null) {
            int level = AppComponents.getInstance().getSettings().getLevel();

            // E.g. level 2 with 450 open words and 3000 total words shows "450", fills the bar to
            // 450 of 3000 and sets the nd_top_int icon.
            int open = AppComponents.getInstance().getProgressStats().getOpenWordCount(level);

            // progress text
            progressText.setText(String.format(AppUtils.getCurrentLocale(), "%d", open));

            // progress bar
            progressBar.setMax(CourseInfo.totalWords);
            progressBar.setProgress(open);

            progressIcon.setImageResource(getTopIcon(level));
        }

        // Re-applies the sign-in controls from the games service's current status.
        onGpsStateChanged(AppComponents.getInstance().getGameServices().getStatus());
    }

    private String getAdvancedTitle() {
        String ret = getContext().getString(R.string.udiff_advanced);

        boolean isRegistered = AppComponents.getInstance().getSettings().isRegistered();
        boolean isWarned = AppComponents.getInstance().getSettings().isWarned();
        int daysLeft = AppComponents.getInstance().getSettings().getAdvancedDaysLeft();

        // The days-remaining suffix appears only for an unregistered, unwarned user with days
        // left; e.g. 5 days left appends the days_remaining format filled in with 5.
        if (!isRegistered && !isWarned && daysLeft > 0) {
            ret += " " + String.format(getContext().getString(R.string.days_remaining), daysLeft);
        }

        return ret;
    }

    private String getIntermediateTitle() {
        String ret = getContext().getString(R.string.udiff_inter);

        boolean isRegistered = AppComponents.getInstance().getSettings().isRegistered();
        boolean isWarned = AppComponents.getInstance().getSettings().isWarned();
        boolean isFreeInter = AppComponents.getInstance().getSettings().isFreeIntermediate();
        int daysLeft = AppComponents.getInstance().getSettings().getIntermediateDaysLeft();

        // Same rule as getAdvancedTitle with one extra condition: a free intermediate level
        // suppresses the suffix.
        if (!isRegistered && !isWarned && !isFreeInter && daysLeft > 0) {
            ret += " " + String.format(getContext().getString(R.string.days_remaining), daysLeft);
        }

        return ret;
    }

    //*************************************    BINDING     *******************************************//
    @Override
    protected void onItemChanged(int position, MenuItem item) {
        super.onItemChanged(position, item);

        // INM_RETURN is the action of the back rows 33 and 34, so leaving a submenu re-evaluates
        // the header and closes the follow strip.
        if (item.action == MenuItem.ItemAction.INM_RETURN) {
            refreshTop();
            hideFollow();
        }
    }

    @Override
    public void bindFollowLayout(DrawerLayout drawerLayout) {
        super.bindFollowLayout(drawerLayout);

        // follow layout
        followLayout = drawerLayout.findViewById(R.id.layout_follow);

        // Every social icon shares one listener; the tag set on each view decides which item
        // onTaggedClick builds.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTaggedClick(v);
            }
        };

        ImageView twIv = (ImageView) drawerLayout.findViewById(R.id.iv_twitter);
        // Tags 6–9 fall into onTaggedClick's INM_STAY group, so these icons leave the drawer open.
        twIv.setTag(7);
        twIv.setOnClickListener(onClick);

        ImageView gplusIv = (ImageView) drawerLayout.findViewById(R.id.iv_gplus);
        gplusIv.setTag(8);
        gplusIv.setOnClickListener(onClick);

        ImageView ytIv = (ImageView) drawerLayout.findViewById(R.id.iv_youtube);
        ytIv.setTag(9);
        ytIv.setOnClickListener(onClick);

        ImageView fbIv = (ImageView) drawerLayout.findViewById(R.id.iv_facebook);
        fbIv.setTag(6);
        fbIv.setOnClickListener(onClick);

        followText = (TextView) drawerLayout.findViewById(R.id.tv_follow);
        followText.setText(getString(R.string.menu_follow));
    }

    @Override
    public void bindListView(ListView lv) {
        // The adapter is detached before a header may be added; the base bindListView runs only
        // after the header work.
        lv.setAdapter(null);

        // The header is inflated only for a list that has none, so repeated binds of the same
        // ListView don't stack headers; it is added as not selectable.
        if (lv.getHeaderViewsCount() == 0) {
            View v = LayoutInflater.from(lv.getContext()).inflate(R.layout.nd_header, lv, false);
            lv.addHeaderView(v, null, false);
            headerView = new WeakReference<>(v);
        }

        // Header fields are looked up again on every bind, including for a header inflated by an
        // earlier call and kept through the static reference.
        if (headerView != null && headerView.get() != null) {
            View header = headerView.get();

            progressText = (TextView) header.findViewById(R.id.tv_nd_top_progress);
            progressIcon = (ImageView) header.findViewById(R.id.iv_nd_top_progress);
            progressBar = (ProgressBar) header.findViewById(R.id.pb_nd_top);
            backgroundImage = (ImageView) header.findViewById(R.id.iv_bk);
            logoImage = (ImageView) header.findViewById(R.id.iv_logo);
            topLayout = header.findViewById(R.id.layout_nd_top);
            shadowLayout = header.findViewById(R.id.l_shadow);
            Point screen = AppUtils.getScreenSize(getContext());
            // The background is decoded scaled to the screen size; onRecycle releases it from the
            // view.
            backgroundImage.setImageBitmap(BitmapUtils.loadScaled(getContext(), R.drawable.nd_top_bk, screen, false));

            signInText = (TextView) header.findViewById(R.id.tv_nd_log_in);
            signOutText = (TextView) header.findViewById(R.id.tv_nd_log_out);
            accountText = (TextView) header.findViewById(R.id.tv_nd_account);
            signInLayout = header.findViewById(R.id.layout_sign_in);
            signOutLayout = header.findViewById(R.id.layout_sign_out);
            gpsIcon = (ImageView) header.findViewById(R.id.iv_nd_gps);
            achievementsIcon = (ImageView) header.findViewById(R.id.iv_nd_achievements);
            signOutView = header.findViewById(R.id.view_sign_out);

            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTaggedClick(v);
                }
            };

            // Every sign-in control carries tag 35, which onTaggedClick turns into item 30; the
            // achievements icon's tag 31 falls to the closing default.
            signInText.setTag(35);
            signInText.setOnClickListener(onClick);
            signOutText.setTag(35);
            signOutText.setOnClickListener(onClick);
            gpsIcon.setTag(35);
            gpsIcon.setOnClickListener(onClick);
            achievementsIcon.setTag(31);
            achievementsIcon.setOnClickListener(onClick);
            accountText.setTag(35);
            accountText.setOnClickListener(onClick);
            signOutView.setTag(35);
            signOutView.setOnClickListener(onClick);

            // Syncs the freshly bound controls with the current connection state.
            onGpsStateChanged(AppComponents.getInstance().getGameServices().getStatus());
        }

        // Header and follow strip are refreshed after the base bind; the strip is shown when the
        // current item's parent is the follow submenu 17.
        super.bindListView(lv);
        refreshTop();
        if (currentItem.getParent().id == 17) {
            showFollow();
        }
    }

    private void bindSoundRow(View view) {
        // The switch mirrors the stored sound setting, and the title comes from registered item
        // 11.
        boolean soundOn = AppComponents.getInstance().getSettings().isSoundOn();

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_item);
        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switch_item);
        TextView textView = (TextView) view.findViewById(R.id.tv_item);

        imageView.setImageResource(R.drawable.ic_sound);
        switchCompat.setChecked(soundOn);

        MenuItem item = getItem(11);

        AppUtils.styleTextView(textView);
        textView.setText(item.title);
    }

    private void bindSupportRow(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_item);
        TextView textView = (TextView) view.findViewById(R.id.tv_item);

        MenuItem item = getItem(32);

        AppUtils.styleTextView(textView);
        textView.setText(item.title);

        // A positive unread count swaps in the notification icon; the icon view is then kept for
        // later updates by setNotificationState.
        if (AppComponents.getInstance().getSupport().getUnreadCount() > 0) {
            //have support notifications
            imageView.setImageResource(R.drawable.ic_support_notification);
        } else {
            imageView.setImageResource(R.drawable.ic_support);
        }

        supportIconRef = new WeakReference<>(imageView);
    }

    private void bindLevelRow(View view, int level, boolean selected) {
        TextView textView = (TextView) view.findViewById(R.id.tv_item);

        // Text is the "open / total" progress for the given level, drawn in the accent color when
        // selected.
        textView.setText(getProgressText(level));
        textView.setTextColor(AppUtils.getColorCompat(getContext(), selected ? R.color.textColorAccent : R.color.textColorDark));

        ImageView imageView = (ImageView) view.findViewById(R.id.iv_item);
        imageView.setImageResource(getLevelIcon(level, true));
    }

    private void bindUpgradeRow(View view, boolean selected, int level) {
        // Compares the row's level with the highest unlocked level: e.g. unlocked level 1 and row
        // level 3 give the disabled advanced icon and a visible lock on iv_next_item, while rows
        // at level 1 keep enabled icons.
        int currentLevel = AppComponents.getInstance().getBillingManager().getUnlockedLevel();

        TextView textView = (TextView) view.findViewById(R.id.tv_item);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_item);

        textView.setTextColor(AppUtils.getColorCompat(getContext(), selected ? R.color.textColorAccent : R.color.textColorDark));
        imageView.setImageResource(getLevelIcon(level, level <= currentLevel));

        if (level > currentLevel) {
            ImageView imageViewNext = (ImageView) view.findViewById(R.id.iv_next_item);
            imageViewNext.setImageResource(R.drawable.search_lock);
            imageViewNext.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Row 18 shows the label of the current level.
     */
    private void setLevelText(View view, int level) {
        TextView textView = (TextView) view.findViewById(R.id.tv_item);
        textView.setText(getLevelLabel(level));
    }

    /**
     * buildItems calls this on a parent before adding each of its non-back children except the
     * first, so the order of these calls and the additions must be kept together.
     */
    private void finishItem(MenuItem item) {
        item.build();
    }

    public void setNotificationState(int unreadCount) {
        // Does nothing until a support row has been bound, or after its view has been collected.
        if (supportIconRef != null && supportIconRef.get() != null) {
            if (unreadCount > 0) {
                supportIconRef.get().setImageResource(R.drawable.ic_support_notification);
            } else {
                supportIconRef.get().setImageResource(R.drawable.ic_support);
            }
        }
    }

    public void onGpsStateChanged(GamesServiceManager.ConnectionState state) {
        // signInText is null until bindListView has bound the header, so earlier calls are
        // ignored; the other header fields are bound at the same time.
        if (signInText != null) {
            switch (state) {
                // Signing in is shown like signed in: INVISIBLE keeps the sign-in row's space
                // while the sign-out row and the achievements icon appear.
                case GPS_SIGNED_IN:
                case GPS_SIGNING_IN:
                    signInLayout.setVisibility(View.INVISIBLE);

                    signOutLayout.setVisibility(View.VISIBLE);
                    signOutText.setText(R.string.gps_out);

                    signOutView.setVisibility(View.VISIBLE);

                    String acc = AppComponents.getInstance().getGameServices().getAccountName();
                    // An empty account name leaves the previous text in place.
                    if (!acc.isEmpty()) {
                        accountText.setText(acc);
                    }

                    achievementsIcon.setVisibility(View.VISIBLE);

                    break;
                // Signed out restores the sign-in row and removes the sign-out rows with GONE;
                // achievements become INVISIBLE.
                case GPS_SIGNED_OUT:
                    signInLayout.setVisibility(View.VISIBLE);

                    signInText.setText(R.string.gps_in);

                    signOutLayout.setVisibility(View.GONE);
                    signOutView.setVisibility(View.GONE);

                    achievementsIcon.setVisibility(View.INVISIBLE);

                    break;
                // Unavailable hides every sign-in control.
                case GPS_UNAVAILABLE:
                    signInLayout.setVisibility(View.INVISIBLE);

                    signOutLayout.setVisibility(View.GONE);
                    signOutView.setVisibility(View.GONE);

                    achievementsIcon.setVisibility(View.INVISIBLE);

                    break;
            }
        }
    }

    //************************************   OVERRIDES    *****************************************//
    @Override
    protected void buildItems(MenuItem root) {
        // create structure & bindings
        itemsById = new SparseArray<>();

        int level = AppComponents.getInstance().getSettings().getLevel();

        // Level submenu 18 takes its title and icon from the current level, e.g. level 3 gives the
        // nd_level label with the advanced name and ic_adv; its first child is back row 33.
        MenuItem ndLevel = addItem(18, getLevelLabel(level), getLevelIcon(level, true), root);
        addItemByRes(33, R.string.nd_select_level, R.drawable.ic_action_back_dark, MenuItem.ItemType.IT_BACK, ndLevel).setAction(MenuItem.ItemAction.INM_RETURN);

        addItemByRes(19, R.string.udiff_beginner, getLevelIcon(1, true), ndLevel).setAction(MenuItem.ItemAction.INM_STAY);
        finishItem(ndLevel);
        // Intermediate and advanced titles may carry the trial days-remaining suffix, so they are
        // built as text rather than from resources.
        addItem(20, getIntermediateTitle(), getLevelIcon(2, true), ndLevel).setAction(MenuItem.ItemAction.INM_STAY);
        finishItem(ndLevel);
        addItem(21, getAdvancedTitle(), getLevelIcon(3, true), ndLevel).setAction(MenuItem.ItemAction.INM_STAY);

        // store (GooglePlay)
        if (BuildFlavor.flavor == BuildFlavor.Platform.P_GOOGLE) {
            // The store entry exists only in the Google build flavor, so elsewhere id 2 is missing
            // from itemsById.
            finishItem(root);
            addItemByRes(2, R.string.nd_store, R.drawable.ic_premium, root).setAction(MenuItem.ItemAction.INM_STAY);
        }

        // statistics
        finishItem(root);
        addItemByRes(37, R.string.nd_statistics, R.drawable.ic_statistics, root).setAction(MenuItem.ItemAction.INM_STAY);

        // settings
        finishItem(root);
        addItemByRes(1, R.string.menu_settings, R.drawable.ic_settings, root).setAction(MenuItem.ItemAction.INM_STAY);

        // sound on/off (onItemClick switches it in place)
        finishItem(root);
        addItemByRes(11, R.string.menu_sound, R.drawable.ic_sound, MenuItem.ItemType.IT_SWITCH, root).setAction(MenuItem.ItemAction.INM_STAY);

        // support
        finishItem(root);
        addItemByRes(32, R.string.menu_support, R.drawable.ic_support, root).setAction(MenuItem.ItemAction.INM_STAY);

        // follow
        finishItem(root);
        // Follow submenu 17: its back row 34 returns, and showing it brings up the social strip
        // through onItemShown.
        MenuItem follow = addItemByRes(17, R.string.nd_app, R.drawable.ic_app, root);
        addItemByRes(34, R.string.nd_app, R.drawable.ic_action_back_dark, MenuItem.ItemType.IT_BACK, follow).setAction(MenuItem.ItemAction.INM_RETURN);

        addItemByRes(4, R.string.menu_more_apps, R.drawable.icc_more_apps, follow).setAction(MenuItem.ItemAction.INM_STAY);
        finishItem(follow);
        addItemByRes(3, R.string.menu_rate, R.drawable.ic_rate, follow).setAction(MenuItem.ItemAction.INM_STAY);
        finishItem(follow);
        addItemByRes(12, R.string.menu_about, R.drawable.ic_about, follow).setAction(MenuItem.ItemAction.INM_STAY);
    }

    @Override
    protected void onItemClick(MenuItem item, View view) {
        // The sound row bypasses the base handler: the setting is flipped and the clicked row
        // rebound in place, so sound on becomes off and the switch unchecks with no navigation.
        // view must be the sound row for bindSoundRow to find its children.
        if (item.id == 11) {
            boolean newState = !AppComponents.getInstance().getSettings().isSoundOn();

            // change settings
            AppComponents.getInstance().getSettings().setSoundOn(newState);

            // update view
            bindSoundRow(view);
        } else {
            super.onItemClick(item, view);
        }
    }

    @Override
    protected MenuItem getItem(int id) {
        // SparseArray.get returns null for ids never added, such as 2 outside the Google flavor.
        return itemsById.get(id);
    }

    public void refreshItemIfOpen() {
        // Looks up submenu 18 in the tree and hands it to currentItem.open; with no tree, no such
        // item or no current item nothing happens.
        if (rootItem != null) {
            MenuItem parent = rootItem.findItem(18);
            if (parent != null && currentItem != null) {
                currentItem.open(parent);
            }
        }
    }

    @Override
    public void onListReady(ListView lv) {
        super.onListReady(lv);

        // Once the list is ready, the header is brought in line with the current item.
        refreshTop();
    }

    @Override
    protected void onItemShown(MenuItem parent) {
        super.onItemShown(parent);

        // The header is shown only for ids 0 and 18; under any other id the follow strip is shown
        // for 17 and hidden otherwise, while under 0 and 18 the strip is left as it was.
        if (parent.id == 0 || parent.id == 18) {
            // show header
            showTopLayout();
        } else {
            // hide header
            hideTopLayout();

            if (parent.id == 17) {
                showFollow();
            } else {
                hideFollow();
            }
        }
    }

    public boolean isLevelItemShown() {
        // Item 19 is added only under the level submenu, so this is true while that submenu is the
        // current item.
        return (currentItem != null && currentItem.findChild(19) != null);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        // Drops the decoded header background from its ImageView.
        if (backgroundImage != null) {
            backgroundImage.setImageBitmap(null);
        }
    }

    public View getTopLayout() {
        return topLayout;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

        // Both drawer transitions re-evaluate the header and close the follow strip.
        refreshTop();
        hideFollow();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        refreshTop();
        hideFollow();
    }

    @Override
    public View getItemView(int itemId, View convertView, ViewGroup parent, MenuItem.ItemType type) {
        View v = super.getItemView(itemId, convertView, parent, type);
        // The level is read once per call and drives both the highlighting and the level label
        // below.
        int level = AppComponents.getInstance().getSettings().getLevel();

        // Rows that show live data (sound, level progress, upgrade lock, support badge) are rebound
        // here on every call, after the base view is built.
        switch (itemId) {
            case 11:
                bindSoundRow(v);
                break;
            // Row 13 shows the current level's progress without highlight; rows 14–16 show levels
            // 1–3 and highlight the one equal to the current level, e.g. level 2 highlights row
            // 15.
            case 13:
                bindLevelRow(v, level, false);
                break;
            case 14:
                bindLevelRow(v, 1, level == 1);
                break;
            case 15:
                bindLevelRow(v, 2, level == 2);
                break;
            case 16:
                bindLevelRow(v, 3, level == 3);
                break;
            case 18:
                setLevelText(v, level);
                break;
            // Rows 19–21 highlight the current level and lock levels above the unlocked one.
            case 19:
                bindUpgradeRow(v, level == 1, 1);
                break;
            case 20:
                bindUpgradeRow(v, level == 2, 2);
                break;
            case 21:
                bindUpgradeRow(v, level == 3, 3);
                break;
            case 32:
                bindSupportRow(v);
                break;
            // Back rows take icon and title from their registered items; any id not listed keeps
            // the base view unchanged.
            case 33:
            case 34:
                bindItem(itemId, v);
                break;
        }

        return v;
    }
}
