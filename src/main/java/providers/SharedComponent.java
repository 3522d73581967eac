/*
 * Package-private interface that declares no methods.
 */
package providers;

interface SharedComponent {
}
