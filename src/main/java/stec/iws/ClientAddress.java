package stec.iws;

/**
 * The number of open sockets from one client address (iws.isClientOverLimit).
 */
class ClientAddress {

   protected int count;
}
