/*
 * Checked exception raised by the reflection lookups, carrying a message and the underlying cause.
 */
package com.dorratra.field.spring.addon;

public class ReflectionLookupException extends Exception
{
  private static final long serialVersionUID=1L;

  public ReflectionLookupException(String message, Exception e)
  {
    super(message, e);
  }
}
