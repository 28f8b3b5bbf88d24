/*
 * Serializes handler callbacks for one session onto an Executor. addEvent appends to a list
 * guarded by lock and schedules this object only when no run is pending, so events reach the
 * handler in arrival order. run polls until the list is empty and then clears queued inside the
 * same lock. An event added at that moment therefore schedules a fresh run rather than being
 * stranded.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable {
    private IoSession session = null;
    private ServerHandler handler = null;
    private Executor executor = null;
    private boolean queued = false;
    private Object lock = new Object();

    private int protocol = 0;

    private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

    /**
     * Only protocol codes 1, 16 and 17 use the queue; 0 means no protocol has been set yet.
     */
    public boolean isThreaded() {
        return protocol == 1 || protocol == 16 || protocol == 17;
    }

    public boolean isProtocolUnknown() {
        return protocol == 0;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor) {
        this.session = session;
        this.handler = handler;
        this.executor = executor;
    }

    public void addEvent(int type, Object message, IdleStatus status, Throwable cause) {
        synchronized (lock) {
            boolean canAdd = true;
            // consecutive idle events are collapsed into one
            if (type == 5 && events.size() > 0) {
                // Only pending events count: with [4, 5] queued another 5 is dropped, with [5, 4]
                // it is added, and once run has polled the 5 a new one is accepted again.
                canAdd = events.getLast().getType() != 5;
            }

            if (canAdd) {
                ServerHandlerEvent seh = new ServerHandlerEvent(type, message, status, cause);
                events.add(seh);
                if (!queued) {
                    queued = true;
                    executor.execute(this);
                }
            }
        }
    }

    public void run() {
        ServerHandlerEvent event;

        while (true) {
            synchronized (lock) {
                event = events.poll();
                if (event == null) {
                    queued = false;
                    break;
                }
            }

            // Handler exceptions are logged at debug level and the loop goes on, so one failing
            // event does not block the ones behind it.
            try {
                switch (event.getType()) {
                case 1:
                    handler.sessionCreated(session);
                    break;
                case 2:
                    handler.sessionOpened(session);
                    break;
                case 3:
                    handler.sessionClosed(session);
                    break;
                case 5:
                    handler.sessionIdle(session, event.getStatus());
                    break;
                case 6:
                    handler.exceptionCaught(session, event.getCause());
                    break;
                case 4:
                    handler.messageReceived(session, event.getMessage());
                    break;
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class)
                        .debug(FileChunk.startsWith(133, "") + e.toString());
            }
        }
    }
}
