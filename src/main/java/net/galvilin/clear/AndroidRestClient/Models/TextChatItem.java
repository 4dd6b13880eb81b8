/*
 * A class with no fields or methods.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class TextChatItem  {

}
