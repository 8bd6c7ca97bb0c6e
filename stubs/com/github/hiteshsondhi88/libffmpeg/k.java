// Stand-in for the ffmpeg library's load handler (obfuscated name as called; the library is not
// served): a() start, b() success, c() failure, d() finish, called by e.a(k).
package com.github.hiteshsondhi88.libffmpeg;

public interface k {
    void a();

    void b();

    void c();

    void d();
}
