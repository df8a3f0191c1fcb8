/*
 * Renders list cells for objects described by an ObjectPresentation. Every call reuses one panel
 * that holds the icon and title, an optional flag icon beside them, and a greyed info text. Each
 * presentation query goes through a small wrapper that turns ResultUnavailableException into
 * placeholder text or null. Values the presentation's space rejects are drawn by the inherited
 * DefaultListCellRenderer instead.
 */
package torn.omea.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.presentation.ObjectPresentation;

/**
 * Because one instance is reused for every row, each call must reset all colours, fonts, icons and
 * texts from the previous row.
 */
class GenericListRenderer2 extends DefaultListCellRenderer {
	/**
	 * Base font the derivedFonts cache was built from; it is compared by reference, so any new
	 * font instance empties the cache.
	 */
	private Font lastFont = null;
	
	/**
	 * Maps a style constant to the font derived from lastFont, so each style is derived only once
	 * per base font.
	 */
	private HashMap<Integer, Font> derivedFonts = new HashMap<Integer, Font>(7);
	
	private final JLabel main = new JLabel();
	private final JLabel flag = new JLabel(); 
	private final JLabel info = new JLabel();
	
	private final JPanel mainFlagPane = new JPanel(new BorderLayout(4, 0));
	private final JPanel pane = new JPanel(new BorderLayout(8,0));

	private final ObjectPresentation<Object> presentation;

	public GenericListRenderer2(ObjectPresentation<Object> presentation) {
		this.presentation = presentation;
		
		mainFlagPane.add(main, BorderLayout.WEST);
		mainFlagPane.add(flag, BorderLayout.EAST);
		
		pane.add(mainFlagPane, BorderLayout.WEST);
		pane.add(info, BorderLayout.CENTER);
	}

	/**
	 * True while pane holds mainFlagPane, false while main sits directly in pane; it starts true
	 * to match the constructor's layout.
	 */
	private boolean flagVisible = true; 

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// For invalid values none of the shared labels or panels are touched.
		if (!presentation.getSpace().isValid(value))
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		pane.setComponentOrientation(list.getComponentOrientation());

		if (isSelected) {
			pane.setBackground(list.getSelectionBackground());
			mainFlagPane.setBackground(list.getSelectionBackground());
			main.setForeground(list.getSelectionForeground());
			flag.setForeground(list.getSelectionForeground());
			info.setForeground(list.getSelectionForeground());
		} else {
			pane.setBackground(list.getBackground());
			mainFlagPane.setBackground(list.getBackground());
			main.setForeground(list.getForeground());
			flag.setForeground(list.getForeground());
			info.setForeground(list.getForeground());
		}
		main.setFont(list.getFont());
		info.setFont(list.getFont());
		main.setEnabled(list.isEnabled());
		flag.setEnabled(list.isEnabled());
		// Info text is always drawn disabled so it reads as secondary to the title.
		info.setEnabled(false);
		
		Color color = getColor(value);
		if (color != null) main.setForeground(color);

		// main has just been given the list font, so this detects that the list font was swapped
		// and drops fonts derived from the old one.
		if (main.getFont() != lastFont) {
			lastFont = main.getFont();
			derivedFonts.clear();
		}

		Integer style = getStyle(value);
		// A null style or Font.PLAIN keeps the list font. On its first use, Font.BOLD calls
		// deriveFont and stores the result; later bold rows reuse it.
		if (style != null && !style.equals(DEFAULT)) {
			Font derivedFont = derivedFonts.get(style);
			if (derivedFont == null) {
				derivedFont = lastFont.deriveFont(style.intValue());
				derivedFonts.put(style, derivedFont);
			}
			main.setFont(derivedFont);
		}
		
		main.setIcon(getIcon(value));
		main.setText(getTitle(value));
		flag.setIcon(getFlag(value));
		
		// Rebuilds the layout only when the flag's presence differs from the current one. A row
		// without a flag drops mainFlagPane and its 4-pixel gap; the next flagged row restores it.
		if ((flag.getIcon() != null) != flagVisible) {
			if (!flagVisible) {
				flagVisible = true;
				pane.remove(main);
				mainFlagPane.add(main, BorderLayout.WEST);
				pane.add(mainFlagPane, BorderLayout.WEST);
			} else {
				flagVisible = false;
				pane.remove(mainFlagPane);
				mainFlagPane.remove(main);
				pane.add(main, BorderLayout.WEST);
			} 
		}
		
		info.setText(getInfo(value));
		pane.setToolTipText(getHint(value));

		pane.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
		
		pane.revalidate();

		return pane;
	}

	private Icon getIcon(Object object) {
		try {
			return presentation.getIcon(object);
		} catch (ResultUnavailableException e) { 
			return null;
		}
	}

	private String getTitle(Object object) {
		try {
			return presentation.getTitle(object);
		} catch (ResultUnavailableException e) {
			// UNAVAILABLE gives a loading title; any other variant marks the object as missing.
			return e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE ?
					"Loading ...": "Not exist!";
		}
	}

	private Icon getFlag(Object object) {
		try {
			return presentation.getFlag(object);
		} catch (ResultUnavailableException e) {
			return null;
		}
	}
	
	private String getInfo(Object object) {
		try {
			String info = presentation.getInfo(object);
			// Non-null info is wrapped in parentheses, so "x" shows as "(x)".
			return info == null ? null : '('+info+')';
		} catch (ResultUnavailableException e) {
			return e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE ?
					"...": null;
		}
	}
	
	private String getHint(Object object) {
		try {
			return presentation.getHint(object);
		} catch (ResultUnavailableException e) {
			return e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE ?
					"Zbieranie informacji ...": null;
		}
	}

	private Color getColor(Object object) {
		try {
			return presentation.getColor(object);
		} catch (ResultUnavailableException e) {
			return null;
		}		
	}

	private static final Integer DEFAULT = Font.PLAIN;

	private Integer getStyle(Object object) {
		try {
			return presentation.getStyle(object);
		} catch (ResultUnavailableException e) {
			return DEFAULT;
		}		
	}

}
