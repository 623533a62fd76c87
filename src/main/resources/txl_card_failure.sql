-- Requests that could not reach the gift card center (BatchTxlCardFailureDAO).
-- state: 0 idle, 1 sent, 2 timeout; centerStatus: error code + sub error code of the reply.
CREATE TABLE IF NOT EXISTS TXL_CARD_FAILURE (
    id int IDENTITY(1,1) PRIMARY KEY,
    createTime datetime NOT NULL,
    terminal varchar(30) NOT NULL,
    tx varchar(368) NOT NULL,
    state int NOT NULL,
    centerStatus char(8) NULL
);
