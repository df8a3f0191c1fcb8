/*
 * Combines several presentations into one: each query about an object goes to the first
 * presentation, in constructor argument order, whose object space accepts that object. The
 * combined object space is the union of the parts' spaces. Change events from every part are
 * forwarded through two change supports, one for any change and one for title changes only, and
 * outside listeners subscribe to these supports.
 */
package torn.omea.gui.models.presentation;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class CompoundPresentation<O> extends ObjectTransferSupport implements ObjectPresentation<O>
{
	private final ObjectPresentation<O>[] presentations;
	private final ObjectSpace space;
	private final ObjectChangesSupport<O> changesSupport;
	private final ObjectChangesSupport<O> titleChangesSupport;

	public CompoundPresentation(final ObjectPresentation<? super O>... presentations) {
		// The parts accept supertypes of O, so viewing them as presentations of O is sound for the
		// calls made here.
		this.presentations = (ObjectPresentation[]) presentations;
		final ObjectSpace[] spaces = new ObjectSpace[presentations.length];
		for ( int i = 0; i < presentations.length; i++ )
			spaces[ i ] = presentations[ i ].getSpace();
		// The combined space accepts an object when any part's space does.
		this.space = Spaces.union( spaces );
		changesSupport = new ObjectChangesSupport<O>( space );
		titleChangesSupport = new ObjectChangesSupport<O>( space );
		// Each part joins this object's transfer support, and its general and title events are
		// routed into the matching support, so listeners added here hear about changes in every
		// part.
		for ( final ObjectPresentation<O> presentation : this.presentations ) {
	      useAnotherTransfers( presentation );
		  presentation.addObjectChangesListener( changesSupport );
		  presentation.addTitleObjectChangesListener( titleChangesSupport );
		}
	}


	// Implementation of the ObjectPresentation interface

	public ObjectSpace getSpace() {
		return space;
	}

	/**
	 * The first match wins, so where spaces overlap the earlier presentation takes precedence; if
	 * no part's space accepts the object, null is returned.
	 */
	private ObjectPresentation<O> getPresentation( final O object ) {
		for ( final ObjectPresentation<O> presentation : presentations )
			if ( presentation.getSpace().isValid( object ) )
				return presentation;
		return null;
	}

	public Icon getIcon( final O object ) throws ResultUnavailableException {
		// Each getter hands the object to the chosen part, and any ResultUnavailableException from
		// that part passes through unchanged.
		return getPresentation( object ).getIcon( object );
	}

	public String getTitle( final O object ) throws ResultUnavailableException {
		return getPresentation( object ).getTitle( object );
	}

	public Icon getFlag( final O object ) throws ResultUnavailableException {
		return getPresentation( object ).getFlag( object );
	}

	public String getInfo( final O object ) throws ResultUnavailableException {
		return getPresentation( object ).getInfo( object );
	}

	public String getHint( final O object ) throws ResultUnavailableException {
		return getPresentation( object ).getHint( object );
	}

	public Color getColor( final O object ) throws ResultUnavailableException {
		return getPresentation( object ).getColor( object );
	}

	public Integer getStyle( final O object ) throws ResultUnavailableException {
		return getPresentation( object ).getStyle( object );
	}

	public void addObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		changesSupport.addObjectChangesListener( listener );
	}

	public void removeObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		changesSupport.removeObjectChangesListener( listener );
	}

	public void addTitleObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		titleChangesSupport.addObjectChangesListener( listener );
	}

	public void removeTitleObjectChangesListener( final ObjectChangesListener<? super O> listener ) {
		titleChangesSupport.removeObjectChangesListener( listener );
	}
}
