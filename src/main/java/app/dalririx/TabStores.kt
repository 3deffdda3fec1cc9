/*
 * Keeps one ViewModelStore per open project file, so each workspace tab's model lives in its own
 * store. The holder is itself a view model of the Activity, so the stores outlive configuration
 * changes; closing a tab clears its store, which saves the model and releases its audio, and the
 * file is read afresh when it is opened again.
 */
package app.dalririx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class TabStores : ViewModel() {
    private val stores = HashMap<String, ViewModelStore>()

    /** The store owner of the tab showing [path], created on first use. */
    fun owner(path: String): ViewModelStoreOwner = object : ViewModelStoreOwner {
        override val viewModelStore = stores.getOrPut(path) { ViewModelStore() }
    }

    /** Clears the model of the tab showing [path]; its next opening builds a new one. */
    fun close(path: String) { stores.remove(path)?.clear() }

    override fun onCleared() { stores.values.forEach { it.clear() }; stores.clear() }
}
