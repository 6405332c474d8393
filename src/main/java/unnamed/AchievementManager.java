/*
 * Keeps a local catalog of course achievements and keeps it in step with the games service and
 * with the learner's saved progress. The catalog holds three difficulty achievements, six
 * word-count achievements and forty-five category achievements, built from resource strings at
 * construction. The achievement IDs come from those strings, and achievements are reached by ID,
 * by category and difficulty, or by difficulty. Saved progress reaches tryApplyProgress through
 * three setters and the load callback; only when all four have arrived does it move that progress
 * into the achievements, and it does so once. Every changed achievement joins a pending set, which
 * is sent to the games service only while it is connected.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.funeasylearn.croatian.R;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CourseAchievement.CategoryAchievement;
import unnamed.CourseAchievement.DifficultyAchievement;
import unnamed.CourseAchievement.WordAchievement;
import unnamed.CourseData.CategoryLookup;

/**
 * Receives the games service's achievement load result as its callback; register or onSignedIn
 * must run before onAchievementsLoaded or onAchievementsError is called on it.
 */
public class AchievementManager implements GamesServiceManager.AchievementsCallback {
    /* тут список достижений в порядке их перечисления в массиве*/
    private List<DifficultyAchievement> difficultyAchievements;
    /**
     * Holds all forty-five category achievements in creation order: fifteen categories, each with
     * difficulties 1, 2 and 3.
     */
    private List<CategoryAchievement> categoryAchievements;
    /**
     * Holds the six word-count achievements, which updateWordAchievements and tryApplyProgress
     * walk to raise their steps.
     */
    private List<WordAchievement> wordAchievements;

    /**
     * Maps each achievement's resource-string ID to its local object, so onAchievementsLoaded can
     * match the service's achievements to local ones.
     */
    private Map<String, CourseAchievement> achievementsById;
    /**
     * Outer key is a category ID; the inner array maps difficulty 1 to 3 to that category's
     * achievement, e.g. category 8 with difficulty 2 gives the people intermediate entry.
     */
    private SparseArray<SparseArray<CategoryAchievement>> categoryDifficultyMap;
    /**
     * Maps difficulty 1, 2 or 3 to its difficulty achievement.
     */
    private SparseArray<DifficultyAchievement> difficultyMap;
    private Context context;
    /**
     * Achievements changed since the last successful flush; because it is a set, adding the same
     * object again does not queue it twice.
     */
    Set<CourseAchievement> pendingUpdates;
    /**
     * Becomes true only in onAchievementsLoaded and false again on a load error or release; it
     * gates both register and tryApplyProgress.
     */
    private boolean achievementsLoaded;
    /**
     * Once set by tryApplyProgress it is never reset, so saved progress is moved into the
     * achievements at most once per instance.
     */
    private boolean progressApplied;
    /**
     * Once true, the setters ignore new data, and register and tryApplyProgress do nothing.
     */
    private boolean released;
    /**
     * Inputs held only until tryApplyProgress uses them; it nulls them afterwards.
     */
    private SparseArray<GameResult> gameResults;
    private CourseData courseData;
    private List<UserProgress> userProgress;

    /**
     * Builds the whole catalog right away from the context's resources; nothing is loaded from the
     * games service until register or onSignedIn.
     */
    public AchievementManager(Context context) {
        this.context = context;
        progressApplied = false;
        pendingUpdates = new HashSet<>();
        achievementsLoaded = false;
        released = false;
        initAchievements();
    }

    @SuppressWarnings({"ConstantConditions"})
    private void createDifficultyAchievements(Resources resources) {
        difficultyAchievements = new ArrayList<>(3);
        difficultyMap = new SparseArray<>(3);

        DifficultyAchievement difficultyAchievement;

        difficultyAchievement = new DifficultyAchievement(resources.getString(R.string.achievement_beginner_games));
        difficultyAchievement.setDifficulty(1);
        addDifficultyAchievement(difficultyAchievement);

        difficultyAchievement = new DifficultyAchievement(resources.getString(R.string.achievement_intermediate_games));
        difficultyAchievement.setDifficulty(2);
        addDifficultyAchievement(difficultyAchievement);

        difficultyAchievement = new DifficultyAchievement(resources.getString(R.string.achievement_advanced_games));
        difficultyAchievement.setDifficulty(3);
        addDifficultyAchievement(difficultyAchievement);
    }

    /**
     * Records a category achievement in the list, the ID map and the category/difficulty map; the
     * first achievement of a category creates its inner array with room for three, and later ones
     * reuse it.
     */
    private void addCategoryAchievement(CategoryAchievement achievement) {
        categoryAchievements.add(achievement);
        achievementsById.put(achievement.getId(), achievement);

        // Uses get with a null default to detect a category that has no inner array yet, such as
        // category 21 when its beginner entry arrives.
        if (categoryDifficultyMap.get(achievement.getCategory(), null) == null) {
            categoryDifficultyMap.append(achievement.getCategory(), new SparseArray<CategoryAchievement>(3));
        }
        categoryDifficultyMap.get(achievement.getCategory()).append(achievement.getDifficulty(), achievement);
    }

    /**
     * Difficulty achievements go in the list, the ID map and the difficulty-keyed map, so they can
     * be found either by ID or by difficulty.
     */
    private void addDifficultyAchievement(DifficultyAchievement achievement) {
        difficultyAchievements.add(achievement);
        achievementsById.put(achievement.getId(), achievement);
        difficultyMap.append(achievement.getDifficulty(), achievement);
    }

    /**
     * Word achievements are not keyed by any number; they are only listed and indexed by ID,
     * because every update walks the whole list.
     */
    private void addWordAchievement(WordAchievement achievement) {
        wordAchievements.add(achievement);
        achievementsById.put(achievement.getId(), achievement);
    }

    @SuppressWarnings({"ConstantConditions"})
    private void createWordAchievements(Resources resources) {
        wordAchievements = new ArrayList<>(6);
        WordAchievement achievement;

        achievement = new WordAchievement(resources.getString(R.string.achievement_1000_words));
        achievement.setSteps(0, 1000);
        addWordAchievement(achievement);

        achievement = new WordAchievement(resources.getString(R.string.achievement_2000_words));
        achievement.setSteps(0, 2000);
        addWordAchievement(achievement);

        achievement = new WordAchievement(resources.getString(R.string.achievement_3000_words));
        achievement.setSteps(0, 3000);
        addWordAchievement(achievement);

        achievement = new WordAchievement(resources.getString(R.string.achievement_4000_words));
        achievement.setSteps(0, 4000);
        addWordAchievement(achievement);

        achievement = new WordAchievement(resources.getString(R.string.achievement_5000_words));
        achievement.setSteps(0, 5000);
        addWordAchievement(achievement);

        achievement = new WordAchievement(resources.getString(R.string.achievement_all_words));
        achievement.setSteps(0, 5969);
        addWordAchievement(achievement);
    }

    @SuppressWarnings({"ConstantConditions"})
    private void createCategoryAchievements(Resources resources) {
        categoryAchievements = new ArrayList<>(45);
        categoryDifficultyMap = new SparseArray<>(45);

        CategoryAchievement achievement;

        int gameCount = GameType.values().length - 1; /* убираем игру INVALID  */

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_people_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(8);
        // For example, if GameType had five constants, gameCount would be 4 and each people
        // achievement would need 11 * 4 = 44 steps.
        achievement.setSteps(0, 11 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_people_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(8);
        achievement.setSteps(0, 11 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_people_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(8);
        achievement.setSteps(0, 11 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_appearance_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(21);
        // Appearance uses a factor of 6, so its total grows with the number of valid game types
        // just as every other category's does.
        achievement.setSteps(0, 6 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_appearance_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(21);
        achievement.setSteps(0, 6 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_appearance_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(21);
        achievement.setSteps(0, 6 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_health_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(28);
        achievement.setSteps(0, 8 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_health_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(28);
        achievement.setSteps(0, 8 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_health_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(28);
        achievement.setSteps(0, 8 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_home_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(39);
        achievement.setSteps(0, 17 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_home_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(39);
        achievement.setSteps(0, 17 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_home_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(39);
        achievement.setSteps(0, 17 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_services_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(58);
        achievement.setSteps(0, 4 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_services_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(58);
        achievement.setSteps(0, 4 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_services_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(58);
        achievement.setSteps(0, 4 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_shopping_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(63);
        achievement.setSteps(0, 7 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_shopping_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(63);
        achievement.setSteps(0, 7 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_shopping_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(63);
        achievement.setSteps(0, 7 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_food_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(72);
        achievement.setSteps(0, 12 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_food_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(72);
        achievement.setSteps(0, 12 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_food_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(72);
        achievement.setSteps(0, 12 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_eating_out_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(85);
        achievement.setSteps(0, 6 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_eating_out_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(85);
        achievement.setSteps(0, 6 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_eating_out_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(85);
        achievement.setSteps(0, 6 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_study_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(92);
        achievement.setSteps(0, 4 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_study_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(92);
        achievement.setSteps(0, 4 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_study_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(92);
        achievement.setSteps(0, 4 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_work_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(97);
        achievement.setSteps(0, 7 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_work_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(97);
        achievement.setSteps(0, 7 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_work_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(97);
        achievement.setSteps(0, 7 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_transport_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(105);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_transport_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(105);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_transport_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(105);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_sport_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(116);
        achievement.setSteps(0, 18 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_sport_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(116);
        achievement.setSteps(0, 18 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_sport_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(116);
        achievement.setSteps(0, 18 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_leisure_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(135);
        achievement.setSteps(0, 11 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_leisure_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(135);
        achievement.setSteps(0, 11 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_leisure_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(135);
        achievement.setSteps(0, 11 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_environment_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(147);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_environment_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(147);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_environment_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(147);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_reference_beginner));
        achievement.setDifficulty(1);
        achievement.setCategory(158);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_reference_intermediate));
        achievement.setDifficulty(2);
        achievement.setCategory(158);
        achievement.setSteps(0, 10 * gameCount);
        addCategoryAchievement(achievement);

        achievement = new CategoryAchievement(
                resources.getString(R.string.achievement_reference_advanced));
        achievement.setDifficulty(3);
        achievement.setCategory(158);
        achievement.setSteps(0, 10 * gameCount);
        // This is the last of the forty-five; any category ID not added here has no inner array,
        // and tryApplyProgress reports and skips words in it.
        addCategoryAchievement(achievement);
    }

    /**
     * Sends every queued achievement only while the games service reports a connection; otherwise
     * the set is left whole, so updates build up until a later flush.
     */
    private void flushPendingUpdates() {
        if (AppComponents.getInstance().getGameServices().isConnected()) {
            for (CourseAchievement achievement : pendingUpdates) {
                AppComponents.getInstance().getGameServices().syncAchievement(achievement);
            }
            // Clears the set only after the loop, since removing entries while iterating over the
            // HashSet would throw ConcurrentModificationException.
            pendingUpdates.clear();
        }
    }

    /**
     * The ID map must exist before the three creators run, since each add method writes into it.
     */
    private void initAchievements() {
        Resources resources = context.getResources();

        achievementsById = new HashMap<>();

        createDifficultyAchievements(resources);
        createWordAchievements(resources);
        createCategoryAchievements(resources);
    }

    /**
     * Starts an asynchronous load whose outcome comes back through onAchievementsLoaded or
     * onAchievementsError; it does nothing once the load has succeeded or after release.
     */
    public void register() {
        if (!achievementsLoaded && !released) {
            AppComponents.getInstance().getGameServices().loadAchievements(this);
        }
    }

    /**
     * Recomputes from stored progress the category achievement for the unit's category at this
     * difficulty, then records the game type in the difficulty achievement; unlocked achievements
     * are left alone.
     */
    public void updateAchievementsForResult(int unitId, GameType type, int difficulty) {
        CategoryLookup lookup = AppComponents.getInstance().getCourses().getCurrentCourse().getCategoryLookup();
        int categoryId = lookup.getCategoryId(unitId);

        CategoryAchievement achievement = categoryDifficultyMap.get(categoryId).get(difficulty);

        if (!achievement.isUnlocked()) {

            // Gathers the category's words and keeps only those with a stored progress record;
            // words with no record add nothing.
            List<WordEntry> words = lookup.getWords(categoryId, 2, false);
            List<UserProgress> progress = new ArrayList<>(words.size());

            for (WordEntry word : words) {
                UserProgress unitProgress = AppComponents.getInstance().getProgressStats().findProgress(word.id);
                if (unitProgress != null) {
                    progress.add(unitProgress);
                }
            }

            // Resets current steps to zero while keeping the total, so the sum below replaces the
            // earlier count rather than adding to it.
            achievement.setSteps(0, achievement.getTotalSteps());

            // For example, three words with progress 2, 0 and 3 at this difficulty leave 5 steps;
            // the achievement is queued only if at least one word adds steps.
            for (UserProgress up : progress) {
                int wordProgress = up.getProgress(difficulty);
                if (wordProgress > 0) {
                    achievement.addSteps(wordProgress);
                    pendingUpdates.add(achievement);
                }
            }
        }

        // A difficulty achievement grows by distinct game types: the same type played again at
        // that difficulty neither changes nor queues it.
        DifficultyAchievement diffAchievement = difficultyMap.get(difficulty);

        if (!diffAchievement.isUnlocked()) {
            if (!diffAchievement.hasGameType(type)) {
                diffAchievement.addGameType(type);
                pendingUpdates.add(diffAchievement);
            }
        }
    }

    /**
     * Each setter stores its input and calls tryApplyProgress, so whichever of the four inputs
     * arrives last triggers the transfer, in any order.
     */
    public void setGameResults(SparseArray<GameResult> results) {
        if (!released) {
            gameResults = results;
            tryApplyProgress();
        }
    }

    /**
     * Copies the service's unlocked state and incremental progress into local achievements, then
     * applies saved progress on top and sends what changed.
     */
    @Override
    public void onAchievementsLoaded(Achievements.LoadAchievementsResult result) {
        // Marks the load done first, so the tryApplyProgress call below can pass its gate.
        achievementsLoaded = true;
        int state;
        boolean isUnlocked = false;
        boolean isIncremental = false;
        int progress = 0;
        AchievementBuffer buff = result.getAchievements();

        for (int i = 0; i < buff.getCount(); i++) {
            Achievement achievement = buff.get(i);
            state = achievement.getState();
            isUnlocked = state == Achievement.STATE_UNLOCKED;
            isIncremental = achievement.getType() == Achievement.TYPE_INCREMENTAL;
            if (isIncremental) {
                progress = achievement.getCurrentSteps();
            }

            String achievementId = achievement.getAchievementId();
            // IDs the service returns with no local entry are ignored; local achievements the
            // service omits keep their built-in state.
            CourseAchievement localAchievement = achievementsById.get(achievementId);
            if (localAchievement != null) {
                if (isUnlocked) {
                    localAchievement.unlock();
                }
                if (isIncremental) {
                    // Only incremental achievements get progress here, and progress is reassigned
                    // on each such entry, so a value never carries over from a previous
                    // achievement.
                    localAchievement.setProgress(progress, 100);
                }
            }
        }
        // The buffer and result are released before the local work goes on; no loaded Achievement
        // object is used after this.
        buff.close();
        result.release();
        // Runs after the loaded state is copied, so tryApplyProgress skips achievements the
        // service already marks unlocked; the flush then sends that transfer's changes.
        tryApplyProgress();
        flushPendingUpdates();
    }

    /**
     * Course data supplies the unit-to-category lookup that tryApplyProgress needs for each word.
     */
    public void setCourseData(CourseData courseData) {
        if (!released) {
            this.courseData = courseData;
            tryApplyProgress();
        }
    }

    /**
     * Each entry holds one word's progress per difficulty and per game type, which
     * tryApplyProgress reads.
     */
    public void setUserProgress(List<UserProgress> userProgress) {
        if (!released) {
            this.userProgress = userProgress;
            tryApplyProgress();
        }
    }

    @Override
    public void onAchievementsError() {
        achievementsLoaded = false;
    }

    /* Пересчёт достижений по числу полностью изученных слов */
    public void updateWordAchievements(SparseArray<GameResult> results) {

        // A word counts as done only when every game type except GAMETYPE_INVALID shows
        // WSL_CORRECT or WSL_LEGACY; the inner loop stops at the first type that fails.
        int wordsDone = 0;
        boolean done;

        for (int i = 0; i < results.size(); i++) {
            GameResult result = results.valueAt(i);
            done = true;
            for (int j = 0; j < GameType.values().length; j++) {
                GameType type = GameType.values()[j];
                if (type == GameType.GAMETYPE_INVALID) {
                    continue;
                }
                done = done && ((result.getAlphabet(type) == GameResult.Alphabet.WSL_CORRECT) || (result.getAlphabet(type) == GameResult.Alphabet.WSL_LEGACY));
                if (!done) {
                    break;
                }
            }
            if (done) {
                wordsDone++;
            }
        }

        // Steps only ever rise: with 1200 words done, an achievement at 900 is set to 1200 and
        // queued, while one already at 1200 is left alone.
        for (WordAchievement achievement : wordAchievements) {
            if (achievement.getCurrentSteps() < wordsDone) {
                achievement.setSteps(wordsDone, achievement.getTotalSteps());
                pendingUpdates.add(achievement);
            }
        }
    }

    /**
     * Drops the held inputs and blocks further setters and loads; the pending set and
     * progressApplied stay as they are.
     */
    public void release() {
        released = true;
        gameResults = null;
        userProgress = null;
        courseData = null;
        achievementsLoaded = false;
    }

    /* Перенос сохраненного ранее прогресса в достижения */
    public void tryApplyProgress() {
        // Returns quietly until user progress, game results, course data and the service load are
        // all present and the manager is not released.
        if ((userProgress == null) || (gameResults == null) || (courseData == null)
                || !achievementsLoaded || released) {
            return;
        }
        // Both maps are built in the constructor, so this branch only reports to analytics and
        // stops.
        if ((categoryDifficultyMap == null) || (difficultyMap == null)) {
            Analytics.trackException(new Exception("Achivements data not initialized"), false);
            return;
        }

        if (progressApplied) {
            return;
        }

        // The flag is set before any work, so later calls return at the check above even though
        // the inputs are nulled at the end.
        progressApplied = true;

        for (UserProgress word : userProgress) {
            /* Сначала достижения категорий */
            int catId = courseData.getCategoryLookup().getCategoryId(word.getUnitId());
            SparseArray<CategoryAchievement> catDiffAMap = categoryDifficultyMap.get(catId);

            // A category with no achievements is reported and its word skipped; the difficulty
            // loop below is skipped for that word too.
            if (catDiffAMap == null) {
                Analytics.trackException(new Exception("no catDiffAMap for: " + catId), false);
                continue;
            }

            // Steps are added without a reset, so they build up over words: two people words with
            // beginner progress 3 and 4 add 7 to the beginner achievement.
            for (int i = 1; i <= 3; i++) {
                CategoryAchievement achievement = catDiffAMap.get(i);

                if (!achievement.isUnlocked()) {
                    int gamesPlayed = word.getProgress(i);
                    if (gamesPlayed > 0) {
                        achievement.addSteps(gamesPlayed);
                        pendingUpdates.add(achievement);
                    }
                }
            }

            /* теперь достижения сложностей */
            for (int i = 1; i <= 3; i++) {
                DifficultyAchievement achievement = difficultyMap.get(i);
                if (!achievement.isUnlocked()) {
                    // Every valid game type with a positive result at difficulty i is recorded
                    // once; an achievement already holding the type is not queued again.
                    for (GameType type : GameType.values()) {
                        if (type == GameType.GAMETYPE_INVALID) {
                            continue;
                        }
                        int result = word.getGameProgress(i, type);
                        if (result > 0) {
                            if (!achievement.hasGameType(type)) {
                                achievement.addGameType(type);
                                pendingUpdates.add(achievement);
                            }
                        }
                    }
                }
            }
        }

        /* в заключение слова */
        int wordsDone = 0;
        boolean done;

        // Counts done words over the stored game results with the same rule as
        // updateWordAchievements, then raises the word achievements only upward.
        for (int i = 0; i < gameResults.size(); i++) {
            GameResult result = gameResults.valueAt(i);
            done = true;
            for (int j = 0; j < GameType.values().length; j++) {
                GameType type = GameType.values()[j];
                if (type == GameType.GAMETYPE_INVALID) {
                    continue;
                }
                done = done && ((result.getAlphabet(type) == GameResult.Alphabet.WSL_CORRECT) || (result.getAlphabet(type) == GameResult.Alphabet.WSL_LEGACY));
                if (!done) {
                    break;
                }
            }
            if (done) {
                wordsDone++;
            }
        }


        for (WordAchievement achievement : wordAchievements) {
            if (achievement.getCurrentSteps() < wordsDone) {
                achievement.setSteps(wordsDone, achievement.getTotalSteps());
                pendingUpdates.add(achievement);
            }
        }

        // Nulls the inputs once used; since progressApplied stays true, data set later is stored
        // but never applied again.
        courseData = null;
        gameResults = null;
        userProgress = null;
    }

    /**
     * Sends the queue only if connected; otherwise the updates stay queued for the next flush.
     */
    public void submitPendingUpdates() {
        flushPendingUpdates();
    }

    /**
     * Tells whether any achievement change is still waiting to be sent, for instance after a flush
     * made while disconnected.
     */
    public boolean hasPendingUpdates() {
        return pendingUpdates != null && pendingUpdates.size() > 0;
    }

    /**
     * Called once signed in: the first time the services' achievements are loaded (the load sends the queue), later
     * the queue is sent at once.
     */
    public void onSignedIn() {
        // After a load error achievementsLoaded is false again, so a new sign-in retries the load
        // rather than flushing.
        if (achievementsLoaded) {
            flushPendingUpdates();
        } else {
            register();
        }
    }

    /**
     * Created once per manager and returned by getStatistics; it holds no fields of its own.
     */
    private final Statistics statistics = new Statistics();

    public Statistics getStatistics() {
        return statistics;
    }

    /**
     * Hears of every game's word results (WordProgressManager.mergeProgress).
     */
    public static class Statistics {
        /**
         * count: the words the results made learned. The cloud save holds every result, so the progress is saved
         * whatever the count.
         */
        public void addLearnedWords(int count) {
            // Asks the cloud sync component to save on every call, whatever the count passed in.
            AppComponents.getInstance().getCloudSync().save();
        }
    }
}
