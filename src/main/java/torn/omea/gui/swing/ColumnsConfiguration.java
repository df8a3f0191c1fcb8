package torn.omea.gui.swing;

import java.util.ArrayList;

/**
 * The columns of a table: which slots of a content model are shown, in what order and under what titles.
 */
public class ColumnsConfiguration {
	private final ArrayList<String> slots = new ArrayList<String>();
	private final ArrayList<String> titles = new ArrayList<String>();

	/**
	 * Adds a column, after those already added, that shows the given slot.
	 */
	public void add(String slot, String title) {
		slots.add(slot);
		titles.add(title);
	}

	public int getColumnCount() {
		return slots.size();
	}

	public String getSlot(int column) {
		return slots.get(column);
	}

	public String getTitle(int column) {
		return titles.get(column);
	}
}
