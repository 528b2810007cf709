/*
 * Declares no methods, so implementing it adds no obligation to a class.
 */
package com.daldeza.samy.uidata;

public interface MessagesListItemInterface
{

}
