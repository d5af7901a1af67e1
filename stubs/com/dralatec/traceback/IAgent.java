package com.dralatec.traceback;

/** Stand-in for the Dralatec tracker SDK's agent that its network connectors report to. */
public interface IAgent {
}
