package unnamed;

// The game's texts. Only '0'-'9', ':;<=>?@', 'A'-'Z', '[\' and space have glyphs ('=' is the cursor), and a
// message line holds about 20 of them.
public class Icons {
    public static String introBlinkText = "PRESS FIRE";
    public static String introText = "READY FOR LAUNCH";
    /**
     * Each line stays within the about 20 glyphs a message line holds; the longest, FIND THE LOST
     * CARGO, has 19.
     */
    public static String[] introMessage = new String[]{"THE MOTHER SHIP", "SENDS YOU DOWN", "TO THE PLANET", "FIND THE LOST CARGO", "AND FIGHT YOUR WAY", "BACK TO THE SHIP"};
    public static String[] levelText = new String[]{"WALK AND PICK UP", "FIRE TO SHOOT"};
    public static String[] winMessage = new String[]{"YOU MADE IT BACK", "THE SHIP IS SAFE"};
    public static String[] loseMessage = new String[]{"NO SHIPS LEFT", "FIRE TO CONTINUE"};
}
