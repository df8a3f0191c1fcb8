package torn.omea.gui.swing;

import torn.omea.gui.models.ObjectContentModel;

/**
 * GenericTreeRenderer2 fed from the slots of content models (see ContentPresentation).
 */
class GenericTreeRenderer extends GenericTreeRenderer2 {
	public GenericTreeRenderer(ObjectContentModel... content) {
		super(new ContentPresentation(content));
	}
}
