package stec.iws;

import java.security.Principal;

/**
 * Concrete implementation of the Principal interface.
 */
public final class PrincipalImpl implements Principal {
  String name;

  /**
   * Create an instance of the PrincipalImpl object.
   *
   * @param name the name for the Principal.
   */
  public PrincipalImpl(String name) {
    // No check is made, so the name may be null.
    this.name = name;
  }

  /**
   * Returns the name for this Principal.
   *
   * @return the name for this Principal.
   */
  public final String getName() { return name; }

  /**
   * Compares the specified Object with this Principal for equality. Returns true if the given object
   * is also a Principal and the two Principals have the same name. Returns false if the given object
   * is not a Principal.
   *
   * @param object the Object to be compared.
   */
  public final boolean equals(Object object) {
    // Works with any Principal implementation, comparing names only; a null name here throws on
    // comparison.
    if (object instanceof Principal)
      return name.equals(((Principal)object).getName());
    return false;
  }

  /**
   * Returns a hash code for this Principal, from its name, so that equal Principals hash alike.
   *
   * @return a hash code for this Principal.
   */
  public final int hashCode() { return name == null ? 0 : name.hashCode(); }

  /**
   * Returns a string representation of this Principal.
   *
   * @return a string representation of this Principal.
   */
  public final String toString() { return name; }
}
