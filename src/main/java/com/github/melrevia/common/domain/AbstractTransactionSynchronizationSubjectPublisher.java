/*
 * Publishes a subject right after the surrounding transaction commits or, when no transaction is
 * active, at once; subclasses supply the sending in doPublish. On both paths, errors from
 * doPublish are logged and not rethrown to the caller.
 */
package com.github.melrevia.common.domain;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public abstract class AbstractTransactionSynchronizationSubjectPublisher<T extends Serializable> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractTransactionSynchronizationSubjectPublisher.class);

    public void publishOnTransactionSynchronization(T subject) {
        // Has a transaction been activated
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            // Defer publishing until the transaction has committed
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    logger.info("Publish subject '{}' after the transaction has synchronously committed", subject);
                    // The commit has already happened here, so an exception could not undo it; it
                    // is logged instead.
                    try {
                        doPublish(subject);
                    } catch (Exception e) {
                        logger.error("Publish subject '{}' thrown exception after synchronously committed", subject, e);
                    }
                }
            });
        } else {
            logger.info("No transaction then immediately publish subject '{}'", subject);
            try {
                doPublish(subject);
            } catch (Exception e) {
                logger.error("Immediately publish subject '{}' thrown exception", subject, e);
            }
        }
    }

    /**
     * Runs on the caller's thread in the no-transaction case and in the commit callback otherwise.
     */
    protected abstract void doPublish(T subject);

}
