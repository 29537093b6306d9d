// The strings that GameCanvas reads: help page 1 and the high-score store and form.
public class AppResources {

	// Laid out by wrapText: '*' ends each line, and text after the last '*' is dropped.
	static final String helpText = "Match 3 or more hearts*of one colour and press*fire to break them.*"
			+ "New rows rise from below*till LINES reaches 0;*keep the hearts from*passing the top.*"
			+ "2 4 6 8: move*5: fire*0: skip a message*Right soft key: pause*8: power-ups*";

	// The saved game uses "R5"
	static final String recordStoreName = "HighScores";

	// The form's TextField holds 6 characters
	static final String nameLabel = "Your name";
	/**
	 * A name left blank or only spaces is saved in the table as Player.
	 */
	static final String defaultName = "";
}
