/*
 * Declares an empty internal class with no members in this package.
 */
package mivavex.game.piccode

internal class AppStyleExternalSyntheticApiModelOutline0 {
}
