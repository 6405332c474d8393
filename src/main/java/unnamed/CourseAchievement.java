package unnamed;

import java.util.EnumSet;
import java.util.Set;

/**
 * The app's kinds of achievements: a top category's units played at a level, the game types played at a level, and
 * the number of learned words.
 */
public abstract class CourseAchievement extends GameAchievement
{
    protected CourseAchievement(String id)
    {
        super(id);
    }

    /**
     * Steps: the games with a score at its level over the category's units.
     */
    public static class CategoryAchievement extends CourseAchievement
    {
        private int category;
        private int difficulty;

        public CategoryAchievement(String id)
        {
            super(id);
        }

        public int getCategory()
        {
            return category;
        }

        public void setCategory(int category)
        {
            this.category = category;
        }

        public int getDifficulty()
        {
            return difficulty;
        }

        public void setDifficulty(int difficulty)
        {
            this.difficulty = difficulty;
        }
    }

    /**
     * Steps: the distinct game types played at its level, out of every playable type.
     */
    public static class DifficultyAchievement extends CourseAchievement
    {
        private final Set<GameType> gameTypes = EnumSet.noneOf(GameType.class);
        private int difficulty;

        public DifficultyAchievement(String id)
        {
            super(id);
            setSteps(0, GameType.values().length - 1);
        }

        public int getDifficulty()
        {
            return difficulty;
        }

        public void setDifficulty(int difficulty)
        {
            this.difficulty = difficulty;
        }

        public boolean hasGameType(GameType type)
        {
            return gameTypes.contains(type);
        }

        /**
         * The steps loaded from the services stay when they are more than the types played here.
         */
        public void addGameType(GameType type)
        {
            gameTypes.add(type);
            setSteps(Math.max(getCurrentSteps(), gameTypes.size()), getTotalSteps());
        }
    }

    /**
     * Steps: the learned words, out of the number it asks for.
     */
    public static class WordAchievement extends CourseAchievement
    {
        public WordAchievement(String id)
        {
            super(id);
        }
    }
}
