/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package us.cytador;

public class DataBindingTriggerClass {
}
