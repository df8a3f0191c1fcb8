/*
 * Describes how objects of one object space are displayed: each getter gives one display attribute
 * for an object, or throws ResultUnavailableException when that value cannot be had. Besides the
 * general change events of ObjectChangesModel, it offers a separate listener channel for title
 * changes alone.
 */
package torn.omea.gui.models.presentation;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;

public interface ObjectPresentation<O> extends ObjectTransferModel, ObjectChangesModel<O>
{

	ObjectSpace getSpace();

	Icon getIcon( O object ) throws ResultUnavailableException;

	String getTitle( O object ) throws ResultUnavailableException;

	Icon getFlag( O object ) throws ResultUnavailableException;

	String getInfo( O object ) throws ResultUnavailableException;

	String getHint( O object ) throws ResultUnavailableException;

	Color getColor( O object ) throws ResultUnavailableException;

	Integer getStyle( O object ) throws ResultUnavailableException;

	void addTitleObjectChangesListener( ObjectChangesListener<? super O> listener );

	void removeTitleObjectChangesListener( ObjectChangesListener<? super O> listener );
}
