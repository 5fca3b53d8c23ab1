/*
 * Declares a fresh server-named queue and, when an exchange name is given, binds it to that
 * existing exchange with the routing key; the returned result carries the generated queue name.
 */
package com.lanralor.storm.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;

public class ExclusiveQueueWithBinding implements QueueDeclaration {

    private static final long serialVersionUID = 7923072289071634425L;

    private final String exchange;

    private final String routingKey;

    public ExclusiveQueueWithBinding(final String exchange, final String routingKey) {
        this.exchange = exchange;
        this.routingKey = routingKey;
    }

    @Override
    public AMQP.Queue.DeclareOk declare(final Channel channel) throws IOException {
    	AMQP.Queue.DeclareOk queue = channel.queueDeclare();
    	if(!exchange.isEmpty()){
    		channel.exchangeDeclarePassive(exchange);
    		channel.queueBind(queue.getQueue(), exchange, routingKey);
    	}
    	
        return queue;
    }

    @Override
    public boolean isParallelConsumable() {
        // A queue from the no-argument queueDeclare() is exclusive to its connection, so parallel
        // consumers cannot share it.
        return false;
    }

}
