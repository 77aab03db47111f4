/* Stand-in for libsqliteX.so, the native library of the sqlite.org Android bindings that
 * com.norbera.common.App loads at class load. Those bindings are not served; the app's database
 * work runs on android.database.sqlite, so this library only has to load. */
int sqlitex_stand_in(void) { return 0; }
