/*
 * Adapts an array of content models to ObjectPresentation: each getter reads one fixed slot name
 * from the model chosen for the object and casts the value to the expected type. The
 * presentation's space is the union of the models' spaces. Change listeners are registered on
 * every model, so a change in any model reaches them.
 */
package torn.omea.gui.swing;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.presentation.ObjectPresentation;

/**
 * Presents objects by the slots icon, title, flag, info, hint, color and style of content models,
 * taking for each object the first content model whose space holds it. A missing slot presents as null.
 */
class ContentPresentation extends ObjectTransferSupport implements ObjectPresentation<Object> {
	/**
	 * The array order sets precedence where the models' spaces overlap.
	 */
	private final ObjectContentModel[] content;
	private final ObjectSpace space;

	ContentPresentation(ObjectContentModel[] content) {
		this.content = content;
		ObjectSpace[] spaces = new ObjectSpace[content.length];
		for (int i = 0; i < content.length; i++) {
			spaces[i] = content[i].getSpace();
			useAnotherTransfers(content[i]);
		}
		space = Spaces.union(spaces);
	}

	public ObjectSpace getSpace() {
		return space;
	}

	private Object getSlot(Object object, String slot) throws ResultUnavailableException {
		// The first model whose space accepts the object decides alone: if it lacks the slot, the
		// result is null even when a later model has it. Example: with models A, which has no
		// "hint", and B, which has one, both accepting x, getHint(x) is null.
		for (ObjectContentModel model : content)
			if (model.getSpace().isValid(object))
				return model.containsSlot(slot) ? model.getContent(object, slot) : null;
		// An object that no model accepts presents as nulls throughout.
		return null;
	}

	public Icon getIcon(Object object) throws ResultUnavailableException {
		// A slot value of another type makes these casts throw ClassCastException.
		return (Icon) getSlot(object, "icon");
	}

	public String getTitle(Object object) throws ResultUnavailableException {
		return (String) getSlot(object, "title");
	}

	public Icon getFlag(Object object) throws ResultUnavailableException {
		return (Icon) getSlot(object, "flag");
	}

	public String getInfo(Object object) throws ResultUnavailableException {
		return (String) getSlot(object, "info");
	}

	public String getHint(Object object) throws ResultUnavailableException {
		return (String) getSlot(object, "hint");
	}

	public Color getColor(Object object) throws ResultUnavailableException {
		return (Color) getSlot(object, "color");
	}

	public Integer getStyle(Object object) throws ResultUnavailableException {
		return (Integer) getSlot(object, "style");
	}

	public void addObjectChangesListener(ObjectChangesListener<? super Object> listener) {
		for (ObjectContentModel model : content)
			model.addObjectChangesListener(listener);
	}

	public void removeObjectChangesListener(ObjectChangesListener<? super Object> listener) {
		for (ObjectContentModel model : content)
			model.removeObjectChangesListener(listener);
	}

	/**
	 * Title changes are not tracked separately: a title listener hears every change in every
	 * model.
	 */
	public void addTitleObjectChangesListener(ObjectChangesListener<? super Object> listener) {
		addObjectChangesListener(listener);
	}

	public void removeTitleObjectChangesListener(ObjectChangesListener<? super Object> listener) {
		removeObjectChangesListener(listener);
	}
}
