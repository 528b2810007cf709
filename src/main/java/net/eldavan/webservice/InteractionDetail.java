/*
 * Supplies the id and revision that Interaction.setDetail copies into an interaction.
 */
package net.eldavan.webservice;

public interface InteractionDetail
{
	public Integer getId();

	public Long getRevision();
}
