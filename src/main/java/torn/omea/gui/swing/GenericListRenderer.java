package torn.omea.gui.swing;

import torn.omea.gui.models.ObjectContentModel;

/**
 * GenericListRenderer2 fed from the slots of content models (see ContentPresentation).
 */
class GenericListRenderer extends GenericListRenderer2 {
	public GenericListRenderer(ObjectContentModel... content) {
		super(new ContentPresentation(content));
	}
}
