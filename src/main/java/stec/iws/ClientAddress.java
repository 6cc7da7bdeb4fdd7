package stec.iws;

/**
 * Holds a single int index and no other state.
 */
class ClientAddress {

   protected int index;
}
