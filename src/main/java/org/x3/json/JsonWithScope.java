/*
 * Pairs a JavaScript code string from BSON's Code type with a JsonObject scope, and includes the
 * scope in equality and hashing.
 */
package org.x3.json;

import org.bson.types.Code;

/**
 * Code extended with a JsonObject scope
 */
public class JsonWithScope extends Code  {
	private static final long serialVersionUID = -6284832275113680002L;
    private final JsonObject scope;
	
	public JsonWithScope(String code, JsonObject scope) {
		super(code);
		this.scope = scope;
	}

	public JsonObject getScope() {
		return scope;
	}
	@Override
	public boolean equals(Object o) {
       if (this == o) return true;
       if (o == null || getClass() != o.getClass()) return false;
       if (!super.equals(o)) return false;

       JsonWithScope that = (JsonWithScope) o;

       // Two null scopes are equal, and otherwise the comparison uses JsonObject.equals.
       if (scope != null ? !scope.equals(that.scope) : that.scope != null) return false;

       return true;
	}
    @Override
    public int hashCode() {
    	// XORs the code string's hash with the scope's hash, and a null scope adds 0.
    	return getCode().hashCode() ^ (scope != null ? scope.hashCode() : 0);
	}

}
