package nova.common;

/**
 * What kind of aggregate a block or a channel stands for; the names are also the script names
 * (Channel.fromJS reads them with valueOf).
 */
public enum AggregateKind
{
	NONE, CELL, NET, AGENT, SIMWORLD, NETWORLD
}
