package torn.omea.gui.swing;

import torn.omea.gui.models.ObjectContentModel;

/**
 * GenericTableRenderer2 fed from the slots of content models (see ContentPresentation).
 */
class GenericTableRenderer extends GenericTableRenderer2 {
	public GenericTableRenderer(ObjectContentModel... content) {
		super(new ContentPresentation(content));
	}
}
