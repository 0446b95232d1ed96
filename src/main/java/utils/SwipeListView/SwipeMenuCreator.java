/*
 * Callback interface with one method that receives a SwipeMenu to act on.
 */
package utils.SwipeListView;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
