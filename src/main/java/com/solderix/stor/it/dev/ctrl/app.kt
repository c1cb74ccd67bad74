/*
 * Process-wide state; helo becomes 1 after the page's helo command.
 */
package com.solderix.stor.it.dev.ctrl

object app {
    var helo: Int = 0
}
