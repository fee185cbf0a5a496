/* Stand-in for the game engine's native library, libhellolua.so: it holds none of the engine and
   only lets System.loadLibrary("hellolua") succeed. Built by the Maven build into target/native. */
int hellolua_stand_in(void)
{
    return 0;
}
