// Stand-in for LuaJava's factory: hands each new state to LuaJ, a pure-Java Lua.
package org.keplerproject.luajava;

public class LuaStateFactory {

    public static LuaState newLuaState() {
        return new LuaState();
    }
}
