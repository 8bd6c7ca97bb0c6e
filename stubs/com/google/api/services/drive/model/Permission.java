// Stand-in for the Drive REST v2 model Permission (google-api-services-drive, not served): who
// (type) gets which role.
package com.google.api.services.drive.model;

public class Permission {
    private String type;
    private String role;

    public Permission setRole(String role) {
        this.role = role;
        return this;
    }

    public Permission setType(String type) {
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
