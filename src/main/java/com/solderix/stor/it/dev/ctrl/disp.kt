/*
 * Singleton of mutable global fields; desktop starts at -1, others at zero.
 */
package com.solderix.stor.it.dev.ctrl

object disp {
    var desktop=-1
    var vpx=0
    var vpy=0
    var vpxx=0
    var vpyy=0
    var dens=0f
    var maxx=0
    var maxy=0
    var alrdyinjrdy=0
}
