/*
 * Runs the service's active task, then calls scheduleNext in finally so the next task starts even
 * if this one throws.
 */
package com.galrerel.geeveeapp.xmpp;

class SingleExecutorThread extends Thread {
    final MessagesManager.SingleExecutorService service;

    SingleExecutorThread(MessagesManager.SingleExecutorService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            service.active.run();
        } finally {
            service.scheduleNext();
        }
    }
}
