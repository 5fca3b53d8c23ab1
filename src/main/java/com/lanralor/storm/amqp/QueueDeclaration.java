package com.lanralor.storm.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.Serializable;

/**
 * Declares the queue that a spout consumes from; it travels with the topology, so it must be
 * serializable.
 */
public interface QueueDeclaration extends Serializable {

    AMQP.Queue.DeclareOk declare(Channel channel) throws IOException;

    /**
     * Whether several consumers may read the queue at once; when false the spout runs as one task.
     */
    boolean isParallelConsumable();

}
