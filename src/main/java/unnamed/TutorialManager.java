/*
 * Runs a per-screen sequence of tutorial overlays. Each step points at a view carrying a ViewTag
 * under the R.id.layout_tutorial tag key, cuts a shaped hole around that view in the
 * TutorialLayout and shows the step's text. Steps are declared statically per Screen and
 * identified by their priority. TutorialState keeps, per screen, a priority queue of pending ids,
 * the set of ids already shown and a finished flag, and persists the last two in
 * SharedPreferences. A caller queues a step by tag through showTutorial or queueStep; display then
 * takes the lowest id, finds its view through TutorialViews, lays out the overlay and records the
 * step as shown, while taps go through onStepTapped and refresh to hide the overlay or show the
 * next step.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.funeasylearn.base.ui.components.TutorialLayout;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

@SuppressWarnings("deprecation")
public class TutorialManager {
    /**
     * Represents a screen that has tutorial steps
     */
    public enum Screen {
        /**
         * Ordinals are part of the preference keys ("TVI_" and "TVR_" plus ordinal), so reordering
         * or inserting constants makes stored shown sets and finished flags load for a different
         * screen.
         */
        AT_MAIN,
        AT_GAME,
        AT_SEARCH
    }

    /**
     * Represent shape of view requesting tutorial
     */
    public enum ViewShape {
        VS_NONE,
        VS_ROUND_RECT,
        VS_CIRCLE,
        VS_RECT
    }


    /**
     * Represents tutorial tag for a view.
     * Views carry it as tag under the R.id.layout_tutorial key.
     */
    public enum ViewTag {
        /**
         * Matched with equals against the view's tag, so a view must hold the enum constant
         * itself, not its name or ordinal.
         */
        VT_SETTINGS,
        VT_SPEECH_RECOGNITION,
        VT_AUTO_PLAY,
        VT_FAVORITE,
        VT_SEARCH_ITEM,
        VT_NEXT_GAME,
        VT_SHUFFLE,
        VT_HELP,
        VT_SEARCH,
        VT_SLOW_PLAY,
        VT_PLAY,
        VT_PHONEME,
        VT_SEARCH_SEARCH
    }

    /**
     * Represents single tutorial rectangle
     */
    public static class TutorialStep {
        /**
         * String shown next to the requested view
         */
        final int textResId;
        /**
         * Tag linked to one or more ui views.
         * First gets highlighted with hole on tutorial overlay.
         */
        final ViewTag tag;
        /**
         * Shape of view or hole on tutorial background.
         */
        final ViewShape shape;
        /**
         * Screen this step belongs to.
         */
        final Screen screen;
        /**
         * Step id and priority in the pending queue.
         * Lower values are shown first, negative values count as urgent.
         */
        final int priority;
        /***
         * If set, the step is not put in the pending queue initially,
         * it is shown only after being queued explicitly.
         */
        final boolean skipQueue;

        /**
         * The priority doubles as the step's id in the queue, in the shown set and in the stored
         * string, so it must be unique within a screen; changing it for an existing step makes
         * stored progress stop matching that step.
         */
        public TutorialStep(ViewTag tag, ViewShape shape, Screen screen, int textResId, int priority, boolean skipQueue) {
            this.tag = tag;
            this.shape = shape;
            this.screen = screen;
            this.textResId = textResId;
            this.priority = priority;
            this.skipQueue = skipQueue;
        }
    }

    /**
     * display reports visibility true when it draws a step; hideLayout reports visibility false
     * and then onTutorialFinished, but only while the activity and its overlay view still exist.
     */
    public interface TutorialListener {
        void onTutorialFinished();

        void onTutorialVisibilityChanged(boolean visible);
    }

    /**
     * Stateless helpers for finding tagged views and measuring them against a container;
     * findStepForTag reads the outer class's static step table.
     */
    public static class TutorialViews {
        /**
         * The result has the view's size and is offset by the summed layout positions up to
         * container, less the scroll of the groups between them (a pager's page); translation is
         * not applied.
         */
        public static Rect getBoundsRelativeTo(View v, View container) {
            int start = getLeftOffset(v, container);
            int top = getTopOffset(v, container);
            return new Rect(start, top, start + v.getWidth(), top + v.getHeight());
        }

        /**
         * The view with the tutorial tag, or the one on screen if more than one is found; null if
         * none is found, or if none of several is on screen.
         */
        public static View findFirstViewWithTag(ViewGroup root, ViewTag tag) {
            ArrayList<View> views = findViewsWithTag(root, tag);
            if (views == null || views.size() < 1) {
                return null;
            }
            if (views.size() > 1) {
                Log.w("TT", "fvbt >> more than one view with tag " + tag);
                // the one on screen, e.g. on the current page of a pager; none on an ad page
                for (View v : views) {
                    // Candidates are tried in the depth-first order findViewsWithTag returns, so
                    // the first one with any visible part wins.
                    if (v.getGlobalVisibleRect(new Rect())) return v;
                }
                return null;
            }
            return views.get(0);
        }

        /**
         * Returns the first step of the screen whose tag matches; tags are distinct within each
         * declared list, so at most one can match. Null for a screen without a list.
         */
        public static TutorialStep findStepForTag(Screen screen, ViewTag tag) {
            List<TutorialStep> steps = stepsByScreen.get(screen);
            if (steps == null || steps.isEmpty()) return null;
            for (TutorialStep s : steps) {
                if (s.tag.equals(tag)) return s;
            }
            return null;
        }

        // left offset of target relative to parent
        public static int getLeftOffset(View target, View parent) {
            // Walks up one parent per call until the direct child of parent is reached, adding
            // each left and subtracting each intermediate parent's horizontal scroll. parent must
            // be an ancestor, or getParent eventually yields a non-View or null and the cast or
            // call fails. Example: target at left 10 in a page at left 300 inside a pager scrolled
            // by 300, whose parent is parent, gives (0 + 300 - 300) + 10 - 0 = 10.
            if (target.getParent() == parent) return target.getLeft();
            return getLeftOffset((View) target.getParent(), parent) + target.getLeft() - ((View) target.getParent()).getScrollX();
        }

        /**
         * Depth-first: a group's matching descendants are added before the group itself, and root
         * itself is never tested. Nothing matching gives an empty list, never null.
         */
        public static ArrayList<View> findViewsWithTag(ViewGroup root, ViewTag tag) {
            ArrayList<View> res = new ArrayList<>();
            int count = root.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = root.getChildAt(i);
                if (child instanceof ViewGroup) {
                    res.addAll(findViewsWithTag((ViewGroup) child, tag));
                }
                Object vTag = child.getTag(R.id.layout_tutorial);
                if (vTag != null && vTag.equals(tag)) {
                    res.add(child);
                }
            }
            return res;
        }

        public static int getTopOffset(View target, View parent) {
            // Vertical twin of getLeftOffset, subtracting each intermediate parent's vertical
            // scroll, with the same ancestor precondition.
            if (target.getParent() == parent) return target.getTop();
            return getTopOffset((View) target.getParent(), parent) + target.getTop() - ((View) target.getParent()).getScrollY();
        }
    }

    /**
     * Pending queues and enabled flags live only in memory, while shown ids and finished flags are
     * read from prefs at construction and written back with apply() as they change. Each map gets
     * an entry for all three Screen values, so lookups for a real screen find a value.
     */
    class TutorialState {
        private Map<Screen, PriorityQueue<Integer>> pendingQueues;
        private Map<Screen, Set<Integer>> shownIds;
        private Map<Screen, Boolean> finishedFlags;
        private Map<Screen, Boolean> enabledFlags;
        private SharedPreferences prefs;

        public TutorialState(SharedPreferences prefs) {
            this.prefs = prefs;
            // initQueues and initShown must both run before removeShown, which reads both maps.
            initQueues();
            initShown();
            removeShown();// drop already shown steps from pending queues
            initFinished();
            initEnabled();
        }

        /**
         * finds step of the screen by its priority
         */
        private TutorialStep findStep(Screen screen, int priority) {
            // Linear scan by priority; with priorities distinct per screen at most one step
            // matches, and null comes back if none does.
            List<TutorialStep> steps = stepsByScreen.get(screen);
            for (TutorialStep step : steps) {
                if (step.priority == priority) {
                    return step;
                }
            }
            return null;
        }

        /**
         * Writes ids separated by ';' in the set's iteration order, e.g. {3, -1} as "3;-1" or
         * "-1;3". An empty or null set gives an empty string, which parseIds reads back as an
         * empty set.
         */
        private String joinIds(Set<Integer> ids) {
            if (ids == null || ids.isEmpty()) return "";

            StringBuilder res = new StringBuilder();
            String delimiter = "";
            for (Integer id : ids.toArray(new Integer[ids.size()])) {
                res.append(delimiter);
                res.append(Integer.toString(id));
                delimiter = ";";
            }
            return res.toString();
        }

        /**
         * Inverse of joinIds: "3;-1" gives {3, -1}. A part that is not an integer makes
         * Integer.valueOf throw NumberFormatException, which propagates out of the TutorialState
         * constructor.
         */
        private Set<Integer> parseIds(String s) {
            Set<Integer> res = new HashSet<>();
            if (s == null || s.isEmpty()) return res;
            String[] parts = s.split(";");
            for (String p : parts) {
                res.add(Integer.valueOf(p));
            }
            return res;
        }

        /**
         * Only steps without skipQueue are queued; every step in the static block sets skipQueue,
         * so each queue starts empty and is filled only through enqueue.
         */
        private void fillQueue(List<TutorialStep> steps, Screen screen, Comparator<Integer> comparator) {
            PriorityQueue<Integer> queue = new PriorityQueue<>(steps.size(), comparator);

            for (int i = 0; i < steps.size(); i++) {
                if (!steps.get(i).skipQueue) {
                    queue.add(steps.get(i).priority);
                }
            }
            pendingQueues.put(screen, queue);
        }

        /**
         * Every screen starts enabled; these flags are not persisted, so a setEnabled call lasts
         * only for this TutorialState.
         */
        private void initEnabled() {
            enabledFlags = new HashMap<>(Screen.values().length);
            for (int i = 0; i < Screen.values().length; i++) {
                Screen screen = Screen.values()[i];
                enabledFlags.put(screen, true);
            }
        }

        private void initFinished() {
            finishedFlags = new HashMap<>(Screen.values().length);
            loadFinished(Screen.AT_MAIN);
            loadFinished(Screen.AT_SEARCH);
            loadFinished(Screen.AT_GAME);
        }

        /**
         * Writes all three flags through one editor; apply() updates the in-memory preferences at
         * once and the file asynchronously.
         */
        private void saveFinished() {
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < Screen.values().length; i++) {
                Screen screen = Screen.values()[i];
                editor.putBoolean("TVR_" + screen.ordinal(), finishedFlags.get(screen));
            }
            editor.apply();
        }

        /**
         * Remove previously shown tutorials from pending queue
         */
        private void removeShown() {
            // Drops each stored shown id from the matching queue so nothing already seen is
            // offered again; a missing map entry is only logged and skipped.
            for (int i = 0; i < Screen.values().length; i++) {
                Screen screen = Screen.values()[i];
                Set<Integer> shown = shownIds.get(screen);
                PriorityQueue<Integer> queue = pendingQueues.get(screen);
                if (shown == null || queue == null) {
                    Log.e("TT", "invalid maped data");
                    continue;
                }
                for (Integer id : shown) {
                    queue.remove(id);
                }
            }
        }

        /**
         * A screen offers steps when enabled, when its finished flag is set, or when its queue
         * head is negative. Example: a disabled screen with head -2 is available; with head 1 and
         * finished false it is not.
         */
        private boolean isScreenAvailable(Screen screen) {
            boolean res = enabledFlags.get(screen);
            return res || finishedFlags.get(screen) || hasUrgentStep(screen);
        }

        private void initShown() {
            shownIds = new HashMap<>(Screen.values().length);

            loadShown(Screen.AT_MAIN);
            loadShown(Screen.AT_SEARCH);
            loadShown(Screen.AT_GAME);
        }

        private void loadFinished(Screen screen) {
            String key = "TVR_" + screen.ordinal();
            // A missing key reads as false.
            boolean finished = prefs.getBoolean(key, false);
            finishedFlags.put(screen, finished);
        }

        /**
         * Ascending id order, so the queue head is the lowest id and negative (urgent) ids come
         * first: queued 2, -1, 1 come out as -1, 1, 2. Each call builds new queues and replaces
         * the map, which is how resetAll discards pending ids.
         */
        private void initQueues() {
            pendingQueues = new HashMap<>(Screen.values().length);
            Comparator<Integer> comparator = new Comparator<Integer>() {
                public int compareValues(Integer lIn, Integer rIn) {
                    return lIn - rIn;
                }

                @Override
                public int compare(Integer lIn, Integer rIn) {
                    return compareValues(lIn, rIn);
                }
            };

            fillQueue(mainSteps, Screen.AT_MAIN, comparator);
            fillQueue(searchSteps, Screen.AT_SEARCH, comparator);
            fillQueue(gameSteps, Screen.AT_GAME, comparator);
        }

        private void loadShown(Screen screen) {
            String key = "TVI_" + screen.ordinal();
            // A missing key reads as an empty string and so as an empty shown set.
            String ids = prefs.getString(key, "");
            Set<Integer> shown = parseIds(ids);
            shownIds.put(screen, shown);
        }

        // STATE MANAGEMENT
        private void saveShown(Screen screen) {
            // Rewrites the whole set for the screen under its own key.
            String key = "TVI_" + screen.ordinal();
            String value = joinIds(shownIds.get(screen));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }

        /**
         * retrieves next step from pending queue for specified screen
         */
        public TutorialStep nextStep(Screen screen) {
            // The head id is removed before the lookup, so a step handed out is no longer pending;
            // display puts it back with enqueue if its view is not on screen. Taking a step also
            // clears the screen's finished flag in memory only.
            if (!isScreenAvailable(screen)) return null;
            PriorityQueue<Integer> queue = pendingQueues.get(screen);
            if (queue == null || queue.isEmpty()) return null;
            int id = queue.remove();
            TutorialStep step = findStep(screen, id);
            finishedFlags.put(screen, false);
            return step;
        }

        /**
         * Empties and stores each shown set, sets every finished flag, rebuilds the queues from
         * the static steps and saves the flags; the set finished flags make every screen available
         * even if disabled.
         */
        public void resetAll() {
            for (int i = 0; i < Screen.values().length; i++) {
                Screen screen = Screen.values()[i];
                Set<Integer> shown = shownIds.get(screen);
                if (shown != null) {
                    shown.clear();
                    saveShown(screen);
                    finishedFlags.put(screen, true);
                }
            }
            initQueues();
            saveFinished();
        }

        /**
         * Ignores a step already pending or already shown, so the queue holds no duplicates and a
         * shown step can return only after resetAll. Example: queueing the game screen's -4 twice
         * leaves one -4; once display marks -4 shown, further calls do nothing.
         */
        public void enqueue(Screen screen, TutorialStep step) {
            PriorityQueue<Integer> queue = pendingQueues.get(screen);
            Set<Integer> shown = shownIds.get(screen);

            if (queue.contains(step.priority) || shown.contains(step.priority))
                return;
            queue.add(step.priority);
        }

        public void setEnabled(Screen screen, boolean enabled) {
            enabledFlags.put(screen, enabled);
        }

        /**
         * Records and stores the id as soon as the step is drawn, before any dismissal; adding the
         * same id again leaves the set unchanged. When the shown count reaches the screen's step
         * count, the finished flag is put to false and all flags are saved.
         */
        public void markShown(Screen screen, TutorialStep step) {
            Set<Integer> shown = shownIds.get(screen);
            shown.add(step.priority);
            saveShown(screen);
            List<TutorialStep> screenSteps = stepsByScreen.get(screen);
            if (screenSteps.size() == shown.size()) { // all steps shown
                finishedFlags.put(screen, false);
                saveFinished();
            }
        }

        /**
         * Uses the same availability gate as nextStep, so true means nextStep would now remove an
         * id.
         */
        public boolean hasPending(Screen screen) {
            if (!isScreenAvailable(screen)) return false;
            PriorityQueue<Integer> queue = pendingQueues.get(screen);
            return (queue != null) && !queue.isEmpty();
        }

        public boolean isFinished(Screen screen) {
            // Unboxes the stored flag; a screen with no entry (such as a null currentScreen)
            // throws NullPointerException, so refresh and onStepTapped depend on display having
            // set currentScreen.
            return finishedFlags.get(screen);
        }

        public boolean hasUrgentStep(Screen screen) {
            PriorityQueue<Integer> queue = pendingQueues.get(screen);
            // Only the head is checked, and as the smallest id it is negative exactly when some
            // pending id is negative.
            return (queue != null) && !queue.isEmpty() && queue.peek() < 0;
        }
    }

    /**
     * Initialised in its declaration, which runs before the static block below because static
     * initialisers run in textual order; the block then adds to it.
     */
    private static List<TutorialStep> mainSteps = new ArrayList<>();
    private static List<TutorialStep> searchSteps;
    private static List<TutorialStep> gameSteps;
    /**
     * Screen to its declared steps; TutorialState, findStepForTag and display look steps up here.
     */
    private static Map<Screen, List<TutorialStep>> stepsByScreen;
    /**
     * Tags whose hole display widens by tutorial_add_view_space only to the left and right.
     */
    private static Set<ViewTag> horizontalTags;
    /**
     * Tags whose hole display widens by tutorial_add_view_space on all four sides.
     */
    private static Set<ViewTag> bothAxisTags;

    private TutorialState state;
    /**
     * Set by display and read by refresh, hideLayout and the click handlers; the activity and
     * listener are held weakly, so once they are collected hideLayout does nothing and
     * showWhenLaidOut returns early.
     */
    private Screen currentScreen;
    private TutorialStep currentStep; // step that is currently shown
    private WeakReference<Activity> activityRef;
    private WeakReference<TutorialListener> listenerRef;
    private Context context;

    public TutorialManager(Context context) {
        this.context = context;
        // Stored progress is read right away, so each new manager starts from the saved shown sets
        // and finished flags.
        setPreferences(context.getSharedPreferences("TutorialPreferences", Context.MODE_PRIVATE));
    }

    static {
        // main
        mainSteps.add(new TutorialStep(ViewTag.VT_SETTINGS, ViewShape.VS_CIRCLE, Screen.AT_MAIN, R.string.tutorial_sett, 1, true));
        // Priorities are distinct within each screen and negative ones mark urgent steps; as every
        // step sets skipQueue, none is pending until queueStep adds it.
        mainSteps.add(new TutorialStep(ViewTag.VT_SHUFFLE, ViewShape.VS_CIRCLE, Screen.AT_MAIN, R.string.tutorial_shuffle, -1, true));
        mainSteps.add(new TutorialStep(ViewTag.VT_SEARCH, ViewShape.VS_CIRCLE, Screen.AT_MAIN, R.string.tutorial_search, 2, true));
        // search
        searchSteps = new ArrayList<>();
        searchSteps.add(new TutorialStep(ViewTag.VT_SEARCH_SEARCH, ViewShape.VS_ROUND_RECT, Screen.AT_SEARCH, R.string.tutorial_search_search, -2, true));
        searchSteps.add(new TutorialStep(ViewTag.VT_SEARCH_ITEM, ViewShape.VS_ROUND_RECT, Screen.AT_SEARCH, R.string.tutorial_si, -1, true));
        // game
        gameSteps = new ArrayList<>();
        gameSteps.add(new TutorialStep(ViewTag.VT_SPEECH_RECOGNITION, ViewShape.VS_CIRCLE, Screen.AT_GAME, R.string.tutorial_sr, 1, true));
        gameSteps.add(new TutorialStep(ViewTag.VT_NEXT_GAME, ViewShape.VS_CIRCLE, Screen.AT_GAME, R.string.tutorial_ng, -1, true));
        gameSteps.add(new TutorialStep(ViewTag.VT_PLAY, ViewShape.VS_CIRCLE, Screen.AT_GAME, R.string.tutorial_play, -2, true));
        gameSteps.add(new TutorialStep(ViewTag.VT_AUTO_PLAY, ViewShape.VS_CIRCLE, Screen.AT_GAME, R.string.tutorial_ap, 2, true));
        gameSteps.add(new TutorialStep(ViewTag.VT_PHONEME, ViewShape.VS_ROUND_RECT, Screen.AT_GAME, R.string.tutorial_ph, 3, true));
        gameSteps.add(new TutorialStep(ViewTag.VT_FAVORITE, ViewShape.VS_CIRCLE, Screen.AT_GAME, R.string.tutorial_fav, 4, true));
        gameSteps.add(new TutorialStep(ViewTag.VT_SLOW_PLAY, ViewShape.VS_CIRCLE, Screen.AT_GAME, R.string.tutorial_sp, -3, true));
        gameSteps.add(new TutorialStep(ViewTag.VT_HELP, ViewShape.VS_CIRCLE, Screen.AT_GAME, R.string.tutorial_help, -4, true));

        // precedent maps
        stepsByScreen = new HashMap<>();
        stepsByScreen.put(Screen.AT_MAIN, mainSteps);
        stepsByScreen.put(Screen.AT_SEARCH, searchSteps);
        stepsByScreen.put(Screen.AT_GAME, gameSteps);

        // prepare special cases
        bothAxisTags = new HashSet<>();
        bothAxisTags.add(ViewTag.VT_SHUFFLE);
        bothAxisTags.add(ViewTag.VT_AUTO_PLAY);
        bothAxisTags.add(ViewTag.VT_SEARCH);
        bothAxisTags.add(ViewTag.VT_SETTINGS);
        bothAxisTags.add(ViewTag.VT_SPEECH_RECOGNITION);

        horizontalTags = new HashSet<>();
        horizontalTags.add(ViewTag.VT_PHONEME);
    }

    private void setPreferences(SharedPreferences prefs) {
        // Drops any kept step so the next display takes a new one from the freshly loaded state.
        currentStep = null;
        state = new TutorialState(prefs);
    }

    /**
     * Clicks on the button or on the overlay itself call refresh, ignored while the layout reports
     * busy; clicks on the hole's click view are handled in display.
     */
    private void bindStepViews(final TutorialLayout parent, TutorialStep step) {
        TextView textView = (TextView) parent.findViewById(R.id.tv_tutorial);
        Button button = (Button) parent.findViewById(R.id.mb_tutorial);
        AppUtils.styleTextView(textView);
        AppUtils.styleTextView(button);
        textView.setText(step.textResId);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parent.isBusy()) return;
                refresh();
            }
        };
        button.setOnClickListener(listener);
        parent.setOnClickListener(listener);
    }

    /**
     * Returns true when the highlighted view's own click should also run. If the screen is not
     * finished, the overlay hides and the tap passes through; otherwise refresh decides what comes
     * next and the tap is consumed.
     */
    private boolean onStepTapped() {
        boolean res = true;
        if (!state.isFinished(currentScreen)) {
            // "next" tutorial.. make click on active view
            hideLayout();
        } else {
            // try to display next one
            res = false;
            refresh();
        }
        return res;
    }

    private void hideLayout() {
        // Cleared before the activity check so the next display always takes a new step, even when
        // the activity is gone.
        currentStep = null;
        final Activity activity = activityRef.get();
        if (activity != null) {
            View layout = activity.findViewById(R.id.layout_tutorial);
            if (layout != null) {
                layout.setVisibility(View.GONE);
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onTutorialVisibilityChanged(false);
                    listenerRef.get().onTutorialFinished();
                }
            }
        }
    }

    /**
     * Reset all tutorials so they can be shown again.
     */
    public void reset() {
        // A step already on screen stays there; currentStep is not touched.
        state.resetAll();
    }

    public void queueStep(Activity activity, Screen screen, ViewTag tag) {
        TutorialStep step = TutorialViews.findStepForTag(screen, tag);
        // A tag without a step on this screen is ignored; otherwise enqueue applies its duplicate
        // and already-shown checks.
        if (step == null) return;
        state.enqueue(screen, step);
    }

    /**
     * Queues the step of the tag and, once the screen is laid out (after the initial delay), shows
     * the screen's next pending step; the activity is the listener.
     */
    public void showTutorial(Activity activity, Screen screen, ViewTag tag) {
        // a step left on screen by another activity (a game left) is not shown again here
        if (activityRef != null && activityRef.get() != activity) currentStep = null;
        queueStep(activity, screen, tag);
        // The activity must implement TutorialListener, or this cast throws ClassCastException.
        AppUtils.postDelayedAction(activity, screen, (TutorialListener) activity, true);
    }

    @SuppressWarnings("all")
    public void showWhenLaidOut(final Activity activity, final Screen screen, final TutorialListener listener) {
        if (activity == null || listener == null) return;
        // The activity must contain an R.id.layout_tutorial view, or the next line throws
        // NullPointerException.
        final View layout = activity.findViewById(R.id.layout_tutorial);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        if (layout.getWidth() > 0) {// getwidth equals 0 if getting called too early
            display(activity, screen, listener);
        } else if (vto.isAlive()) {
            // wait for the first layout pass
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The observer is fetched again because the one captured before layout may no
                    // longer be alive; the listener removes itself after its first call, so
                    // display runs once per request.
                    ViewTreeObserver vtoI = layout.getViewTreeObserver();
                    // all layout manipulations go in display function
                    display(activity, screen, listener);
                    // removeOnGlobalLayoutListener exists from API 16 on; older versions only have
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        vtoI.removeOnGlobalLayoutListener(this);
                    } else {
                        vtoI.removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // Forces a layout pass so the listener fires even if nothing else changes in the tree.
            layout.requestLayout();
        } else {
            // observer no longer usable.. no more tutorials
            listener.onTutorialFinished();
        }
    }

    public void setScreenEnabled(Screen screen, boolean enabled) {
        state.setEnabled(screen, enabled);
    }

    /**
     * if the screen still has steps to show
     */
    public boolean hasPendingSteps(Screen screen) {
        return state.hasPending(screen);
    }

    public void refresh() {
        // Moves on when the screen is finished or an urgent step waits, otherwise hides the
        // overlay. The no-argument Handler posts to the calling thread's looper, so the next
        // display runs after the current click finishes; display must have run earlier, since
        // activityRef and currentScreen are read here.
        if (state.isFinished(currentScreen) || state.hasUrgentStep(currentScreen)) {
            // show the next step
            currentStep = null;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showWhenLaidOut(activityRef.get(), currentScreen, listenerRef.get());
                }
            });
        } else {
            // hide current
            hideLayout();
        }
    }

    /**
     * Stores the activity, screen and listener for later refresh and hideLayout calls, then draws
     * currentStep, taking a new one from the queue when none is kept; a kept step is redrawn
     * without prepareNewStep.
     */
    public void display(final Activity activity, final Screen screen, final TutorialListener listener) {
        activityRef = new WeakReference<>(activity);
        currentScreen = screen;
        listenerRef = new WeakReference<>(listener);
        // only screens that have tutorial steps
        List<TutorialStep> steps = stepsByScreen.get(screen);
        if (steps != null) {
            View tutorialView = activity.findViewById(R.id.layout_tutorial);
            if (tutorialView != null) {
                boolean freshStep;
                if (currentStep == null) {
                    currentStep = state.nextStep(currentScreen);
                    freshStep = true;
                } else {
                    freshStep = false;
                }

                // No step is available for the screen, so the overlay hides and the listener hears
                // the tutorial has finished.
                if (currentStep == null) {
                    hideLayout();
                } else {
                    View container = activity.findViewById(android.R.id.content);
                    View active = TutorialViews.findFirstViewWithTag((ViewGroup) container, currentStep.tag);
                    // Parsed as (active == null || active.isShown()) ? active : null, so a view
                    // that is not shown becomes null and a null stays null.
                    active = (active == null) || active.isShown() ? active : null; // avoid processing inactive views
                    TutorialLayout layout = (TutorialLayout) tutorialView;
                    if (active != null && layout != null && currentStep != null) {
                        // must have valid layout, screen, step and active view
                        listener.onTutorialVisibilityChanged(true);
                        layout.bringToFront();
                        if (freshStep) {
                            layout.prepareNewStep();
                        }

                        View clickView = layout.findViewById(R.id.tutorial_click_view);
                        // Offsets are measured against android.R.id.content; active was found
                        // under that container, so the ancestor precondition of getLeftOffset
                        // holds.
                        Rect bounds = TutorialViews.getBoundsRelativeTo(active, container);

                        // A negative inset grows the hole. For a 48x48 view at (100,200) with a
                        // space of 8, the bounds (100,200,148,248) become (92,192,156,256).
                        if (bothAxisTags.contains(currentStep.tag)) {
                            int space = activity.getResources().getDimensionPixelSize(R.dimen.tutorial_add_view_space);
                            bounds.inset(-space, -space);
                        } else if (horizontalTags.contains(currentStep.tag)) {
                            int space = activity.getResources().getDimensionPixelSize(R.dimen.tutorial_add_view_space);
                            bounds.inset(-space, 0);
                        }
                        layout.setActiveElement(bounds, currentStep.shape, clickView);

                        layout.setTextLayout(activity.findViewById(R.id.tutorial_text_layout));
                        bindStepViews(layout, currentStep);
                        tutorialView.setVisibility(View.VISIBLE);
                        // mark shown
                        state.markShown(currentScreen, currentStep);
                        final View fActive = active;
                        // A tap on the hole runs onStepTapped; when it returns true the
                        // highlighted view's OnClickListener is also invoked through callOnClick.
                        clickView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onStepTapped()) {
                                    fActive.callOnClick();
                                }
                            }
                        });
                    } else {
                        // a step just taken waits for its view to come on screen (on a card after an ad page)
                        if (freshStep) state.enqueue(currentScreen, currentStep);
                        // enqueue accepts the id again because nextStep removed it from the queue
                        // and it has not been marked shown. A kept step (freshStep false) was
                        // marked shown when first drawn, so it is not queued again and hideLayout
                        // drops it.
                        hideLayout();
                    }
                }
            }
        }
    }
}
