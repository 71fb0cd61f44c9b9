/*
 * Contract for a view that can show and hide a circle.
 */
package earth.oneclick.ui

interface IHomeView {
    fun showCircle()
    fun hideCircle()
}
