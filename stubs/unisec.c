/*
 * Stand-in for libunisec, the maker's native library, which can't be had here. The build compiles
 * it into a host shared library (target/native/libunisec.so) so that UnisecLoader can load it by
 * name and the tests can pack it into an APK as the extracted libraries. It does nothing.
 */
int unisec_stub(void) { return 0; }
