// Stand-in for the Drive REST v2 model Permission under the obfuscated name the callers use
// (com.google.a.b.a.a.b_2): who (type) gets which role.
package com.google.a.b.a.a;

public class b_2 {
    private String type;
    private String role;

    /** setRole */
    public b_2 a(String role) {
        this.role = role;
        return this;
    }

    /** setType */
    public b_2 b(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public String getRole() {
        return role;
    }
}
