package com.a.a.d;

import com.a.a.b.a.h;
import com.a.a.b.u;

import java.io.IOException;

final class b extends u {
    @Override
    public void a(a reader) throws IOException {
        if (reader instanceof h) {
            ((h) reader).o();
        } else {
            int p = reader.i;
            if (p == 0) {
                p = a.access$200(reader);
            }
            // Re-mark the pending name token as the matching value token.
            if (p == 13) {
                reader.i = 9;
            } else if (p == 12) {
                reader.i = 8;
            } else if (p == 14) {
                reader.i = 10;
            } else {
                throw new IllegalStateException("Expected a name but was " + reader.f() + "  at line " + reader.v() + " column " + reader.w() + " path " + reader.q());
            }
        }
    }
}
