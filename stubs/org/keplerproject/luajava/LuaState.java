// Stand-in for LuaJava's Lua state, handing on to LuaJ: a fresh state holds no library until
// openLibs loads the standard ones; close lets it go.
package org.keplerproject.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {

    private Globals globals;

    LuaState() {
        globals = new Globals();
        LoadState.install(globals);
        LuaC.install(globals);
    }

    public void openLibs() {
        // Earlier globals are dropped, unlike LuaJava's openLibs.
        globals = JsePlatform.standardGlobals();
    }

    /** LuaJ's state lives on the Java heap, so closing only lets it go. */
    public void close() {
        globals = null;
    }
}
