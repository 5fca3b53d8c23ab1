/*
 * Declares a durable, shared queue under a fixed name and, if an exchange name is given, binds it
 * to that exchange with the routing key. Several consumers may read it at once.
 */
package com.lanralor.storm.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;

public class SharedQueueWithBinding implements QueueDeclaration {

    private static final long serialVersionUID = 2364833412534518859L;

    private final String queueName;

    private final String exchange;

    private final String routingKey;

    public SharedQueueWithBinding(final String queueName, final String exchange, final String routingKey) {
        this.queueName = queueName;
        this.exchange = exchange;
        this.routingKey = routingKey;
    }

    @Override
    public AMQP.Queue.DeclareOk declare(final Channel channel) throws IOException {
        // Named, durable, shared and kept without consumers, so messages wait in it while the
        // topology is down.
        AMQP.Queue.DeclareOk queue = channel.queueDeclare(queueName, true, false, false, null);
        // An empty exchange name skips binding, so the queue is reached only through the default
        // exchange by its own name. A null exchange would throw here.
        if(!exchange.isEmpty()){
            // The passive declare reports a missing exchange with an IOException and does not
            // create it.
            channel.exchangeDeclarePassive(exchange);
            channel.queueBind(queue.getQueue(), exchange, routingKey);
        }

        return queue;
    }

    @Override
    public boolean isParallelConsumable() {
        return true;
    }

}
