/*
 * Checked exception for the CHAP package, built with or without a detail message.
 */
package com.garnenor.v11.tablet.chap;

public class ChapException extends Exception
{
  private static final long serialVersionUID = 5350516200883902238L;

  public ChapException()
  {
  }

  public ChapException(String detailMessage)
  {
    super(detailMessage);
  }
}
