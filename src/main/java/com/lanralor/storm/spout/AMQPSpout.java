/*
 * Bridges an AMQP queue into a Storm topology. open connects with the stored settings, declares
 * the queue through the QueueDeclaration and registers a consumer with manual acknowledgement;
 * that consumer's callback only buffers deliveries. nextTuple takes one buffered delivery at a
 * time, turns its body into a tuple with the Scheme and emits it with the delivery tag as message
 * id. Storm's later ack or fail calls hand that tag back, and it is answered on the same channel.
 * open must run before the other runtime methods, because the connection, channel, buffer and
 * collector are transient and set only there.
 */
package com.lanralor.storm.spout;

import backtype.storm.Config;
import backtype.storm.spout.Scheme;
import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;

import com.lanralor.storm.amqp.QueueDeclaration;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emits the messages of an AMQP queue, deserialized by a Scheme, with the delivery tag as message
 * id; a message is acknowledged when its tuple is acked and requeued when it fails.
 */
public class AMQPSpout extends BaseRichSpout {

    private static final long serialVersionUID = 5123804353470215836L;

    private static final Logger LOG = LoggerFactory.getLogger(AMQPSpout.class);

    /**
     * The wait is short so that nextTuple, which Storm calls repeatedly on the spout thread,
     * returns quickly when nothing is waiting.
     */
    private static final long WAIT_FOR_MESSAGE_MILLIS = 1L;

    private final String host;

    private final int port;

    private final String username;

    private final String password;

    private final String vhost;

    private final QueueDeclaration queueDeclaration;

    private final Scheme scheme;

    /**
     * Transient fields are rebuilt by open on each worker after deserialization; only the
     * settings, the queue declaration and the scheme travel with the topology.
     */
    private transient Connection connection;

    private transient Channel channel;

    private transient BlockingQueue<Delivery> deliveries;

    private transient SpoutOutputCollector collector;

    public AMQPSpout(final String host, final int port, final String username, final String password,
            final String vhost, final QueueDeclaration queueDeclaration, final Scheme scheme) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.vhost = vhost;
        this.queueDeclaration = queueDeclaration;
        this.scheme = scheme;
    }

    @Override
    public void open(final Map conf, final TopologyContext context, final SpoutOutputCollector collector) {
        this.collector = collector;
        // The buffer has no practical bound, so the callback's add does not block the consumer
        // thread.
        deliveries = new LinkedBlockingQueue<Delivery>();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(username);
        factory.setPassword(password);
        factory.setVirtualHost(vhost);
        try {
            connection = factory.newConnection();
            channel = connection.createChannel();
            // The queue name comes from the broker's DeclareOk, so a server-named queue is
            // consumed under the name the broker chose.
            String queue = queueDeclaration.declare(channel).getQueue();
            // The consumer thread only queues deliveries; the spout thread emits and acks them.
            DeliverCallback onDelivery = (consumerTag, delivery) -> deliveries.add(delivery);
            // With autoAck false, each message stays unacknowledged until ack or fail answers its
            // tag. The empty cancel callback ignores consumer cancellation.
            channel.basicConsume(queue, false, onDelivery, consumerTag -> { });
        } catch (Exception e) {
            // Any failure while connecting, declaring or subscribing aborts open, since the spout
            // has nothing to read without a consumer.
            throw new RuntimeException("Cannot consume from AMQP broker " + host + ":" + port, e);
        }
    }

    @Override
    public void nextTuple() {
        Delivery delivery;
        try {
            delivery = deliveries.poll(WAIT_FOR_MESSAGE_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and emits nothing this round.
            Thread.currentThread().interrupt();
            return;
        }
        // Null means the 1 ms wait ended with no delivery.
        if (delivery == null) {
            return;
        }
        long deliveryTag = delivery.getEnvelope().getDeliveryTag();
        List<Object> tuple;
        try {
            tuple = scheme.deserialize(delivery.getBody());
        } catch (IllegalArgumentException e) {
            LOG.warn("Rejecting AMQP message " + deliveryTag + " that the scheme cannot read", e);
            reject(deliveryTag, false);
            return;
        }
        // Passing the tag as message id lets Storm give it back to ack or fail.
        collector.emit(tuple, deliveryTag);
    }

    @Override
    public void ack(final Object msgId) {
        try {
            // multiple=false acknowledges only this tag, so acks may come in any order without
            // confirming other outstanding messages. msgId must be the Long tag set in nextTuple.
            channel.basicAck((Long) msgId, false);
        } catch (IOException e) {
            LOG.error("Cannot ack AMQP message " + msgId, e);
        }
    }

    @Override
    public void fail(final Object msgId) {
        // Requeue true returns the message to the queue for another delivery.
        reject((Long) msgId, true);
    }

    private void reject(final long deliveryTag, final boolean requeue) {
        try {
            channel.basicReject(deliveryTag, requeue);
        } catch (IOException e) {
            LOG.error("Cannot reject AMQP message " + deliveryTag, e);
        }
    }

    @Override
    public void declareOutputFields(final OutputFieldsDeclarer declarer) {
        declarer.declare(scheme.getOutputFields());
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        Map<String, Object> config = new HashMap<String, Object>();
        // A queue that cannot be shared caps the spout at one task; otherwise the map stays empty
        // and the topology's own parallelism applies.
        if (!queueDeclaration.isParallelConsumable()) {
            config.put(Config.TOPOLOGY_MAX_TASK_PARALLELISM, 1);
        }
        return config;
    }

    @Override
    public void close() {
        try {
            // The connection is null if open failed before connecting or never ran.
            if (connection != null) {
                // Closing the connection closes its channel too.
                connection.close();
            }
        } catch (Exception e) {
            LOG.warn("Cannot close AMQP connection", e);
        }
    }

}
