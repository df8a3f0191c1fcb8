/*
 * Callback for set changes: whole content replaced, or one object inserted or removed.
 */
package torn.omea.gui.models.sets;

public interface ObjectSetListener<O>
{
  void contentChanged();

  void objectInserted( O object );

  void objectRemoved( O object );
}
