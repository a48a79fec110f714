/*
 * Declares an empty abstract base type with no fields or methods.
 */
package us.cytador.models;

public abstract class BaseModel {

}
