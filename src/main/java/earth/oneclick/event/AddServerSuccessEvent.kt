/*
 * An empty marker class: it holds no data, only its type.
 */
package earth.oneclick.event

class AddServerSuccessEvent
