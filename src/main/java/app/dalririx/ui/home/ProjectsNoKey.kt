/*
 * A function object that ignores its argument and always returns null.
 */
package app.dalririx.ui.home

private object ProjectsNoKey : (Any) -> Nothing? { override fun invoke(p: Any): Nothing? = null }
