INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, '1', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (230, 23, '1', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (500, 3, '16', 0);
