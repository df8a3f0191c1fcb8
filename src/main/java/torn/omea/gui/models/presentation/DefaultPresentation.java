/*
 * Builds a presentation from separately settable function models, one per display attribute such
 * as icon, title or colour, each giving that attribute for a given object. Each setter detaches
 * the previous function from this presentation's change and transfer support before attaching the
 * new one, so change events come only from functions currently in use. Title changes also go to a
 * separate title change support, so listeners can follow title changes alone. An attribute with no
 * function yields null, and a function may throw ResultUnavailableException when it cannot give a
 * value.
 */
package torn.omea.gui.models.presentation;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class DefaultPresentation<O> extends ObjectTransferSupport implements ObjectPresentation<O>
{
	private final ObjectSpace space;
	private ObjectFunctionModel<O, Icon> icon;
	private ObjectFunctionModel<O, String> title;
	private ObjectFunctionModel<O, Icon> flag;
	private ObjectFunctionModel<O, String> info;
	private ObjectFunctionModel<O, String> hint;
	private ObjectFunctionModel<O, Color> color;
	private ObjectFunctionModel<O, Integer> style;
	private final ObjectChangesSupport<O> changesSupport;
	private final ObjectChangesSupport<O> titleChangesSupport;

	/**
	 * Both supports are bound to the given space, and no attribute functions are set yet, so every
	 * getter returns null until its setter runs.
	 */
	public DefaultPresentation( final ObjectSpace space ) {
		this.space = space;
		changesSupport = new ObjectChangesSupport<O>( space );
		titleChangesSupport = new ObjectChangesSupport<O>( space );
	}


	// Implementation of the ObjectPresentation interface

	public ObjectSpace getSpace() {
		return space;
	}

	/**
	 * Removing the old function's listener and transfer link first keeps a replaced function from
	 * still sending events through this presentation.
	 */
	public void setIcon( final ObjectFunctionModel<? super O, Icon> function ) {
		if ( icon != null ) {
			icon.removeObjectChangesListener( changesSupport );
			dropAnotherTransfers( icon );
		}
		// The function accepts supertypes of O, so storing it as taking O is sound for the calls
		// made on it.
		icon = (ObjectFunctionModel<O, Icon>) function;
		// The new function is used without a null check, so passing null throws
		// NullPointerException here, after the old function has already been detached.
		function.addObjectChangesListener( changesSupport );
		useAnotherTransfers( function );
	}

	/**
	 * The title function is registered with both supports, so a title change reaches general
	 * listeners and title-only listeners; the old title is detached from both.
	 */
	public void setTitle( final ObjectFunctionModel<? super O, String> function ) {
		if ( title != null ) {
			title.removeObjectChangesListener( changesSupport );
			title.removeObjectChangesListener( titleChangesSupport );
			dropAnotherTransfers( title );
		}
		title = (ObjectFunctionModel<O, String>) function;
		function.addObjectChangesListener( changesSupport );
		function.addObjectChangesListener( titleChangesSupport );
		useAnotherTransfers( function );
	}

	public void setFlag( final ObjectFunctionModel<? super O, Icon> function ) {
		if ( flag != null ) {
			flag.removeObjectChangesListener( changesSupport );
			dropAnotherTransfers( flag );
		}
		flag = (ObjectFunctionModel<O, Icon>) function;
		function.addObjectChangesListener( changesSupport );
		useAnotherTransfers( function );
	}

	public void setInfo( final ObjectFunctionModel<? super O, String> function ) {
		if ( info != null ) {
			info.removeObjectChangesListener( changesSupport );
			dropAnotherTransfers( info );
		}
		info = (ObjectFunctionModel<O, String>) function;
		function.addObjectChangesListener( changesSupport );
		useAnotherTransfers( function );
	}

	public void setHint( final ObjectFunctionModel<? super O, String> function ) {
		if ( hint != null ) {
			hint.removeObjectChangesListener( changesSupport );
			dropAnotherTransfers( hint );
		}
		hint = (ObjectFunctionModel<O, String>) function;
		function.addObjectChangesListener( changesSupport );
		useAnotherTransfers( function );
	}

	public void setColor( final ObjectFunctionModel<? super O, Color> function ) {
		if ( color != null ) {
			color.removeObjectChangesListener( changesSupport );
			dropAnotherTransfers( color );
		}
		color = (ObjectFunctionModel<O, Color>) function;
		function.addObjectChangesListener( changesSupport );
		useAnotherTransfers( function );
	}

	public void setStyle( final ObjectFunctionModel<? super O, Integer> function ) {
		if ( style != null ) {
			style.removeObjectChangesListener( changesSupport );
			dropAnotherTransfers( style );
		}
		style = (ObjectFunctionModel<O, Integer>) function;
		function.addObjectChangesListener( changesSupport );
		useAnotherTransfers( function );
	}

	public Icon getIcon( final O object ) throws ResultUnavailableException {
		// Each getter returns null when its function is unset; otherwise it returns the function's
		// result or passes on its ResultUnavailableException.
		return icon != null ? icon.getResult( object ) : null;
	}

	public String getTitle( final O object ) throws ResultUnavailableException {
		return title != null ? title.getResult( object ) : null;
	}

	public Icon getFlag( final O object ) throws ResultUnavailableException {
		return flag != null ? flag.getResult( object ) : null;
	}

	public String getInfo( final O object ) throws ResultUnavailableException {
		return info != null ? info.getResult( object ) : null;
	}

	public String getHint( final O object ) throws ResultUnavailableException {
		return hint != null ? hint.getResult( object ) : null;
	}

	public Color getColor( final O object ) throws ResultUnavailableException {
		return color != null ? color.getResult( object ) : null;
	}

	public Integer getStyle( final O object ) throws ResultUnavailableException {
		return style != null ? style.getResult( object ) : null;
	}

	/**
	 * Lets the owner report a change that no attribute function signalled; it reaches only general
	 * listeners, not title listeners.
	 */
	public void fireObjectChanged( final O object ) {
		changesSupport.objectChanged( object );
	}

	/**
	 * Reports a change to every object, again only to general listeners.
	 */
	public void fireAllObjectsChanged() {
		changesSupport.allObjectsChanged();
	}

	public void addObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		changesSupport.addObjectChangesListener( listener );
	}

	public void removeObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		changesSupport.removeObjectChangesListener( listener );
	}

	public void addTitleObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		// Title listeners get only the events of the current title function.
		titleChangesSupport.addObjectChangesListener( listener );
	}

	public void removeTitleObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		titleChangesSupport.removeObjectChangesListener( listener );
	}

}
