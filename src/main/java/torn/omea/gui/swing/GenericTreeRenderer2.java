/*
 * Renders tree nodes for objects described by an ObjectPresentation, returning one reused panel
 * with the icon and title, an optional flag icon and greyed info text. Colours come from the
 * renderer's own selection and non-selection settings rather than from the tree. Wrappers map
 * ResultUnavailableException to placeholders or null. Nodes the presentation's space rejects use
 * the inherited DefaultTreeCellRenderer label.
 */
package torn.omea.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.presentation.ObjectPresentation;

class GenericTreeRenderer2 extends DefaultTreeCellRenderer {
	private Font lastFont = null;
	
	/**
	 * Per-style fonts derived from lastFont; they are valid only while the tree font instance
	 * stays the same.
	 */
	private HashMap<Integer, Font> derivedFonts = new HashMap<Integer, Font>(7);
	
	private final JLabel main = new JLabel();
	private final JLabel flag = new JLabel(); 
	private final JLabel info = new JLabel();
	
	private final JPanel mainFlagPane = new JPanel(new BorderLayout(4, 0));
	private final JPanel pane = new JPanel(new BorderLayout(8,0));

	private final ObjectPresentation<Object> presentation;

	public GenericTreeRenderer2(ObjectPresentation<Object> presentation) {
		this.presentation = presentation;
		
		mainFlagPane.add(main, BorderLayout.WEST);
		mainFlagPane.add(flag, BorderLayout.EAST);
		
		pane.add(mainFlagPane, BorderLayout.WEST);
		pane.add(info, BorderLayout.CENTER);
	}

	/**
	 * True when mainFlagPane sits in pane; false after a node without a flag moves main straight
	 * into pane.
	 */
	private boolean flagVisible = true; 

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Invalid nodes return the inherited renderer, which leaves this panel untouched.
		if (!presentation.getSpace().isValid(value))
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		pane.setComponentOrientation(tree.getComponentOrientation());

		// Uses DefaultTreeCellRenderer's configurable colours, so changing those setters restyles
		// these nodes too.
		if (sel) {
			pane.setBackground(getBackgroundSelectionColor());
			mainFlagPane.setBackground(getBackgroundSelectionColor());
			main.setForeground(getTextSelectionColor());
			flag.setForeground(getTextSelectionColor());
			info.setForeground(getTextSelectionColor());
		} else {
			pane.setBackground(getBackgroundNonSelectionColor());
			mainFlagPane.setBackground(getBackgroundNonSelectionColor());
			main.setForeground(getTextNonSelectionColor());
			flag.setForeground(getTextNonSelectionColor());
			info.setForeground(getTextNonSelectionColor());
		}
		main.setFont(tree.getFont());
		info.setFont(tree.getFont());
		main.setEnabled(tree.isEnabled());
		flag.setEnabled(tree.isEnabled());
		// Info is always greyed so it stays visually secondary.
		info.setEnabled(false);
		
		Color color = getColor(value);
		if (color != null) main.setForeground(color);

		// The tree font was just set on main, so a different font object means the cached derived
		// fonts are stale.
		if (main.getFont() != lastFont) {
			lastFont = main.getFont();
			derivedFonts.clear();
		}

		Integer style = getStyle(value);
		// Null or Font.PLAIN keeps the tree font. For example, a Font.BOLD node derives once and
		// the font is reused for later bold nodes.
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
		
		// Swaps between the flagged and flagless layouts only when this node differs from the last
		// one. No focus border is set here.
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
			// Placeholder title: loading text for UNAVAILABLE, a missing-object text otherwise.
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
			// Wraps non-null info in parentheses; null info leaves the label empty.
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
			// Unreadable styles fall back to the plain base font.
			return DEFAULT;
		}		
	}
	
}
