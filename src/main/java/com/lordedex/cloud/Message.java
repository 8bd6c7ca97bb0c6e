package com.lordedex.cloud;

import com.google.api.client.util.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A system representation of a persistent object in the cloud.
 */
public class Message {
	private String // system fields
	appId, parentId, kind, ownerId, etag;
	private Date 
	createdAt, modifiedAt;
	/**
	 * Never null. Every Message starts with its own empty map, and the methods here only add
	 * entries to it.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Constructs a new {@link Message} with the provided kind. If the kind is
	 * null or contains any characters that are not word characters, this will
	 * throw an {@link IllegalArgumentException}.
	 * 
	 * @param kind
	 *            The name of the object.
	 */
	public Message(String kind) {
		// Requires at least one word character, so an empty kind is rejected as well.
		if (kind == null || !kind.matches("\\w+")) {
			throw new IllegalArgumentException("Illegal kind name: " + kind);
		}

		this.kind = kind;
	}

	/**
	 * Returns a {@link Message} from a CloudEntity.
	 * 
	 * @param cloudEntity
	 *            CloudEntity with valid entity information.
	 * @return The corresponding Message object.
	 */
	protected static Message fromEntity(com.google.b.a.a.a.a.a_2 cloudEntity) {
		// Goes through the kind check, so a returned kind with non-word characters throws
		// IllegalArgumentException.
		Message entity = new Message(cloudEntity.h());
		entity.appId = cloudEntity.f();
		// Dates that are absent stay null.
		if (cloudEntity.a() != null) {
			entity.createdAt = new Date(cloudEntity.a().getValue());
		}
		if (cloudEntity.k() != null) {
			entity.modifiedAt = new Date(cloudEntity.k().getValue());
		}
		entity.parentId = cloudEntity.e();
		entity.ownerId = cloudEntity.l();
		entity.kind = cloudEntity.h();
		// Raw cast. The entries are copied into this object's own map.
		entity.properties.putAll((Map) cloudEntity.j());
		entity.etag = cloudEntity.i();
		return entity;
	}

	/**
	 * Generates an {@link com.google.b.a.a.a.a.a_2} from the current Message.
	 * 
	 * @return CloudEntity with entity information.
	 */
	protected com.google.b.a.a.a.a.a_2 toEntity() {
		com.google.b.a.a.a.a.a_2 entity =
				new com.google.b.a.a.a.a.a_2();
		entity.b(appId);
		// Dates are set only when present, matching fromEntity, where absent dates stay null.
		if (createdAt != null) 
			entity.a(new DateTime(createdAt));
		entity.a(parentId);
		entity.c(kind);
		if (modifiedAt != null)
			entity.b(new DateTime(modifiedAt));
		entity.e(ownerId);
		// This message's own map is passed as is, not copied here.
		entity.a(properties);
		entity.d(etag);
		return entity;
	}

	/**
	 * Sets the value for a property of the object.
	 * 
	 * @param key
	 *            The name of the property to set.
	 * @param value
	 *            The Object that will be stored as the value.
	 */
	public void setProperty(String key, Object value) {
		// Replaces any earlier value for the key. HashMap accepts a null key and null values.
		properties.put(key, value);
	}

	/**
	 * Sets properties of this Message.
	 *
	 * @param properties
	 * 			The map containing all the key-value pairs to set.
	 */
	public void putProperties(Map<String, Object> properties) {
		// Keys already present are overwritten. A null map throws NullPointerException.
		this.properties.putAll(properties);
	}

	/**
	 * Returns the properties of the object.
	 * 
	 * @return The map of all stored key-value pairs.
	 */
	public Map<String, Object> getProperties() {
		// Returns the live map, so changes to it change this message and its hash code.
		return properties;
	}

	/**
	 * Returns the app ID this entity correlates to.
	 * 
	 * @return String representation of the application ID.
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * Returns the kind name of this entity.
	 * 
	 * @return String representation of the object kind name.
	 */
	public String getKind() {
		return kind;
	}

	@Override
	public boolean equals(Object object) {
		// Two messages are equal when all their fields and properties are; anything else, null
		// included, is not equal.
		if (!(object instanceof Message)) return false;
		Message other = (Message) object;
		// Properties are compared with map equality, so the order of entries does not matter.
		return Objects.equals(appId, other.appId) && Objects.equals(kind, other.kind)
				&& Objects.equals(createdAt, other.createdAt) && Objects.equals(parentId, other.parentId)
				&& Objects.equals(modifiedAt, other.modifiedAt) && Objects.equals(ownerId, other.ownerId)
				&& Objects.equals(etag, other.etag) && properties.equals(other.properties);
	}

	@Override
	public int hashCode() {
		// Null fields appear as the text "null", and field boundaries are not marked. For example
		// appId "ab" with kind "c" hashes like "a" with "bc". The hash changes whenever a field or
		// property changes.
		String hash = appId + kind + createdAt + parentId + modifiedAt + ownerId + etag + properties.hashCode();
		return hash.hashCode();
	}


	/**
	 * Returns a string representation of the Message. This contains the Message's
	 * kind, app ID and properties.
	 * 
	 * @return A string description of the Message.
	 */
	@Override
	public String toString() {
		// For a message made with the constructor, appId prints as null, because only fromEntity
		// sets it.
		return "CloudEntity(" + getKind() + "/" + getAppId() + "): "
				+ this.properties;
	}
}
