// Stand-in for the maker's cloud-endpoint entity (obfuscated names as called in cloud/Message):
// holds the entity's fields.
package com.google.b.a.a.a.a;

import com.google.api.client.util.DateTime;

import java.util.Map;

public class a_2 {
    private String kind, appId, parentId, ownerId, etag;
    private DateTime createdAt, modifiedAt;
    private Map<String, Object> properties;

    public String h() { return kind; }
    public String f() { return appId; }
    public DateTime a() { return createdAt; }
    public DateTime k() { return modifiedAt; }
    public String e() { return parentId; }
    public String l() { return ownerId; }
    public Map<String, Object> j() { return properties; }
    public String i() { return etag; }

    public void c(String kind) { this.kind = kind; }
    public void b(String appId) { this.appId = appId; }
    public void a(DateTime createdAt) { this.createdAt = createdAt; }
    public void b(DateTime modifiedAt) { this.modifiedAt = modifiedAt; }
    public void a(String parentId) { this.parentId = parentId; }
    public void e(String ownerId) { this.ownerId = ownerId; }
    public void a(Map<String, Object> properties) { this.properties = properties; }
    public void d(String etag) { this.etag = etag; }
}
