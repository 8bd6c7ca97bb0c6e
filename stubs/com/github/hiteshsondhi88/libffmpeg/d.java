// Stand-in for the ffmpeg library's execute handler (obfuscated name as called; the library is not
// served): a() start, b(line) progress, a(output) success, c(output) failure, d() finish, last.
package com.github.hiteshsondhi88.libffmpeg;

public interface d {
    void a(String message);

    void b(String message);

    void a();

    void c(String message);

    void d();
}
