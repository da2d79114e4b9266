/*
 * Declares a checked exception that adds no fields, constructors or methods to Exception.
 */
package vm.registers.error;

public final class RegisterException extends Exception {
}
