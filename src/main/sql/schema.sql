-- The recipes database that ExternalDbOpenHelper copies from the assets on first start.
-- The build turns this file into target/assets/recipes.db:
--     sqlite3 target/assets/recipes.db < src/main/sql/schema.sql
-- Tables hold what is stored; the v_* views compute the columns the code's SQL reads.
-- Update archives (Importer) insert into and set/delete rows of the tbl_* tables by key.
-- Dates are 'yyyy-MM-dd'. Images point at the local API server and are not part of the sample.

PRAGMA foreign_keys = OFF;
BEGIN TRANSACTION;

------------------------------------------------------------------------------------------------
-- Settings (classes.Settings): one record a name, values are text
------------------------------------------------------------------------------------------------
CREATE TABLE settings (
    name  TEXT PRIMARY KEY,
    value TEXT
);

INSERT INTO settings (name, value) VALUES
    ('setting_api_url',         'http://localhost:8080/api'),
    ('setting_ads_cfg_url',     'http://localhost:8080/ads.json'),
    ('setting_update_url',      'http://localhost:8080/update'),
    ('setting_last_import_dt',  ''),
    ('settings_send_stats',     '1'),
    ('settings_check_updates',  '0'),
    ('settings_popular_recipe', '0'),   -- '0': the home screen shows a random recipe
    ('user_author_id',          '-1'),  -- '-1' or '': nobody is logged in
    ('user_login',              ''),
    ('user_nick',               ''),
    ('user_email',              ''),
    ('user_token',              '');

------------------------------------------------------------------------------------------------
-- Units (classes.Units): the word form after a count by the Russian rule
-- form1: 1, 21, 31...; form2: 2-4, 22-24...; form5: 0, 5-20, 25-30...
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_units (
    unit_id INTEGER PRIMARY KEY,
    form1   TEXT NOT NULL,
    form2   TEXT NOT NULL,
    form5   TEXT NOT NULL
);

INSERT INTO tbl_units (unit_id, form1, form2, form5) VALUES
    (1,  'г',              'г',              'г'),
    (2,  'кг',             'кг',             'кг'),
    (3,  'мл',             'мл',             'мл'),
    (4,  'л',              'л',              'л'),
    (5,  'штука',          'штуки',          'штук'),
    (6,  'столовая ложка', 'столовые ложки', 'столовых ложек'),
    (7,  'чайная ложка',   'чайные ложки',   'чайных ложек'),
    (8,  'стакан',         'стакана',        'стаканов'),
    (9,  'зубчик',         'зубчика',        'зубчиков'),
    (10, 'щепотка',        'щепотки',        'щепоток'),
    (11, 'пучок',          'пучка',          'пучков'),
    (12, 'по вкусу',       'по вкусу',       'по вкусу');

------------------------------------------------------------------------------------------------
-- Categories: parent_id -1 at the top; field1, when not empty, draws the group with a bottom line
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_categories (
    category_id INTEGER PRIMARY KEY,
    parent_id   INTEGER NOT NULL DEFAULT -1,
    name        TEXT NOT NULL,
    field1      TEXT
);

INSERT INTO tbl_categories (category_id, parent_id, name, field1) VALUES
    (1,  -1, 'Супы',              NULL),
    (2,  -1, 'Вторые блюда',      NULL),
    (3,  -1, 'Выпечка и десерты', NULL),
    (4,  -1, 'Салаты',            '1'),
    (5,   1, 'Горячие супы',      NULL),
    (6,   1, 'Холодные супы',     NULL),
    (7,   2, 'Блюда из мяса',     NULL),
    (8,   2, 'Блюда из рыбы',     NULL),
    (9,   2, 'Гарниры',           NULL),
    (10,  3, 'Блины и оладьи',    NULL),
    (11,  3, 'Пироги',            NULL);

-- childCount: the number of subcategories
CREATE VIEW v_categories AS
SELECT c.category_id,
       c.parent_id,
       c.name,
       c.field1,
       (SELECT COUNT(1) FROM tbl_categories ch WHERE ch.parent_id = c.category_id) AS childCount
FROM tbl_categories c
ORDER BY c.category_id;

------------------------------------------------------------------------------------------------
-- Menus and appliances
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_menus (
    menu_id INTEGER PRIMARY KEY,
    name    TEXT NOT NULL
);

INSERT INTO tbl_menus (menu_id, name) VALUES
    (1, 'Завтрак'),
    (2, 'Обед'),
    (3, 'Ужин'),
    (4, 'Праздничный стол');

CREATE VIEW v_menus AS
SELECT menu_id, name FROM tbl_menus ORDER BY menu_id;

CREATE TABLE tbl_appliances (
    appliance_id INTEGER PRIMARY KEY,
    name         TEXT NOT NULL
);

INSERT INTO tbl_appliances (appliance_id, name) VALUES
    (1, 'Плита'),
    (2, 'Духовка'),
    (3, 'Мясорубка'),
    (4, 'Миксер'),
    (5, 'Сковорода');

------------------------------------------------------------------------------------------------
-- Ingredients and their groups; cnt: the number of ingredients in a group
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_ingredients_groups (
    group_id INTEGER PRIMARY KEY,
    name     TEXT NOT NULL,
    sort     INTEGER NOT NULL DEFAULT 0
);

INSERT INTO tbl_ingredients_groups (group_id, name, sort) VALUES
    (1, 'Овощи и зелень',             1),
    (2, 'Мясо и птица',               2),
    (3, 'Рыба',                       3),
    (4, 'Молочные продукты и яйца',   4),
    (5, 'Мука, крупы и макароны',     5),
    (6, 'Фрукты',                     6),
    (7, 'Специи, соусы и прочее',     7);

CREATE TABLE tbl_ingredients (
    ingredient_id INTEGER PRIMARY KEY,
    group_id      INTEGER NOT NULL,
    name          TEXT NOT NULL,
    sort          INTEGER NOT NULL DEFAULT 0
);

INSERT INTO tbl_ingredients (ingredient_id, group_id, name, sort) VALUES
    (1,  1, 'Картофель',          1),
    (2,  1, 'Морковь',            2),
    (3,  1, 'Лук репчатый',       3),
    (4,  1, 'Свекла',             4),
    (5,  1, 'Капуста белокочанная', 5),
    (6,  1, 'Огурцы свежие',      6),
    (7,  1, 'Редис',              7),
    (8,  1, 'Укроп',              8),
    (9,  1, 'Чеснок',             9),
    (10, 1, 'Огурцы соленые',     10),
    (11, 2, 'Говядина',           1),
    (12, 2, 'Курица',             2),
    (13, 2, 'Фарш мясной',        3),
    (14, 2, 'Колбаса вареная',    4),
    (15, 3, 'Скумбрия',           1),
    (16, 4, 'Яйцо куриное',       1),
    (17, 4, 'Молоко',             2),
    (18, 4, 'Кефир',              3),
    (19, 4, 'Масло сливочное',    4),
    (20, 5, 'Мука пшеничная',     1),
    (21, 5, 'Лапша',              2),
    (22, 5, 'Хлеб белый',         3),
    (23, 6, 'Яблоки',             1),
    (24, 6, 'Лимон',              2),
    (25, 7, 'Соль',               1),
    (26, 7, 'Сахар',              2),
    (27, 7, 'Томатная паста',     3),
    (28, 7, 'Масло растительное', 4),
    (29, 7, 'Перец черный молотый', 5),
    (30, 7, 'Вода',               6);

CREATE VIEW v_ingredients_groups AS
SELECT g.group_id,
       g.name,
       g.sort,
       (SELECT COUNT(1) FROM tbl_ingredients i WHERE i.group_id = g.group_id) AS cnt
FROM tbl_ingredients_groups g
ORDER BY g.sort;

CREATE VIEW v_ingredients AS
SELECT ingredient_id, group_id, name, sort FROM tbl_ingredients;

------------------------------------------------------------------------------------------------
-- Recipes. title_lower is the search form of title (Utility.prepareForSearch: lower case, ё as е,
-- anything but letters and digits as one space); Importer writes it with every title it inserts. caloric, weigth (g), protein, fat, carbohydrate (g): per portion.
-- rlike/rdislike: everybody's votes; myrate: this user's vote (1, -1 or 0); notes: this user's.
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_recipes (
    recipe_id    INTEGER PRIMARY KEY,
    title        TEXT NOT NULL,
    title_lower  TEXT NOT NULL DEFAULT '',
    descr        TEXT NOT NULL DEFAULT '',
    imgUrl       TEXT NOT NULL DEFAULT '',
    author_id    INTEGER NOT NULL DEFAULT 0,
    author       TEXT NOT NULL DEFAULT '',
    avatar       TEXT NOT NULL DEFAULT '',
    duration     INTEGER NOT NULL DEFAULT 0,      -- minutes
    portions     INTEGER NOT NULL DEFAULT 1,
    caloric      INTEGER NOT NULL DEFAULT 0,
    weigth       INTEGER NOT NULL DEFAULT 0,
    protein      REAL NOT NULL DEFAULT 0,
    fat          REAL NOT NULL DEFAULT 0,
    carbohydrate REAL NOT NULL DEFAULT 0,
    rlike        INTEGER NOT NULL DEFAULT 0,
    rdislike     INTEGER NOT NULL DEFAULT 0,
    myrate       INTEGER NOT NULL DEFAULT 0,
    notes        TEXT NOT NULL DEFAULT '',
    dt           TEXT NOT NULL DEFAULT ''
);

INSERT INTO tbl_recipes (recipe_id, title, title_lower, descr, imgUrl, author_id, author, avatar,
                         duration, portions, caloric, weigth, protein, fat, carbohydrate,
                         rlike, rdislike, dt) VALUES
    (1, 'Борщ украинский', 'борщ украинский',
     'Наваристый борщ на говяжьем бульоне со свеклой, капустой и томатной пастой. На следующий день он еще вкуснее.',
     'http://localhost:8080/img/recipes/1.jpg', 101, 'Марина', 'http://localhost:8080/img/avatars/101.jpg',
     150, 6, 210, 450, 14.5, 9.2, 18.4, 42, 3, '2018-01-15'),
    (2, 'Окрошка на кефире', 'окрошка на кефире',
     'Летний холодный суп из свежих овощей, яиц и колбасы, заправленный кефиром.',
     'http://localhost:8080/img/recipes/2.jpg', 102, 'Андрей Поваров', 'http://localhost:8080/img/avatars/102.jpg',
     40, 4, 180, 400, 10.1, 8.7, 14.2, 25, 4, '2018-02-03'),
    (3, 'Куриный суп с лапшой', 'куриный суп с лапшой',
     'Легкий домашний суп: куриный бульон, овощи и тонкая лапша.',
     'http://localhost:8080/img/recipes/3.jpg', 101, 'Марина', 'http://localhost:8080/img/avatars/101.jpg',
     70, 6, 150, 350, 12.3, 4.1, 15.6, 31, 1, '2018-02-20'),
    (4, 'Котлеты по-домашнему', 'котлеты по домашнему',
     'Сочные котлеты из мясного фарша с размоченным в молоке хлебом, обжаренные на сковороде.',
     'http://localhost:8080/img/recipes/4.jpg', 103, 'Елена', 'http://localhost:8080/img/avatars/103.jpg',
     50, 4, 320, 180, 18.6, 22.4, 11.3, 56, 6, '2018-03-02'),
    (5, 'Скумбрия, запеченная с лимоном', 'скумбрия запеченная с лимоном',
     'Целая скумбрия, запеченная в духовке с лимоном и специями.',
     'http://localhost:8080/img/recipes/5.jpg', 102, 'Андрей Поваров', 'http://localhost:8080/img/avatars/102.jpg',
     45, 2, 290, 250, 21.8, 20.5, 2.1, 18, 2, '2018-03-18'),
    (6, 'Картофельное пюре', 'картофельное пюре',
     'Нежное пюре на молоке со сливочным маслом, лучший гарнир к котлетам.',
     'http://localhost:8080/img/recipes/6.jpg', 103, 'Елена', 'http://localhost:8080/img/avatars/103.jpg',
     35, 4, 160, 250, 3.9, 6.8, 21.5, 20, 0, '2018-04-07'),
    (7, 'Блины на молоке', 'блины на молоке',
     'Тонкие блины на молоке: к сметане, варенью или с начинкой.',
     'http://localhost:8080/img/recipes/7.jpg', 101, 'Марина', 'http://localhost:8080/img/avatars/101.jpg',
     60, 4, 250, 150, 8.2, 9.6, 33.1, 64, 5, '2018-04-22'),
    (8, 'Шарлотка с яблоками', 'шарлотка с яблоками',
     'Пышный яблочный пирог из четырех ингредиентов, который получается у всех.',
     'http://localhost:8080/img/recipes/8.jpg', 104, 'Ольга Пирогова', 'http://localhost:8080/img/avatars/104.jpg',
     75, 8, 230, 130, 5.1, 3.2, 45.7, 48, 2, '2018-05-10'),
    (9, 'Винегрет', 'винегрет',
     'Классический салат из отварных овощей с солеными огурцами и растительным маслом.',
     'http://localhost:8080/img/recipes/9.jpg', 104, 'Ольга Пирогова', 'http://localhost:8080/img/avatars/104.jpg',
     80, 6, 130, 200, 2.4, 7.1, 14.8, 15, 1, '2018-05-28');

-- the recipes this user marked as favourites
CREATE TABLE tbl_favorites (
    recipe_id INTEGER PRIMARY KEY
);

CREATE TABLE tbl_recipe_categories (
    recipe_id   INTEGER NOT NULL,
    category_id INTEGER NOT NULL,
    PRIMARY KEY (recipe_id, category_id)
);

INSERT INTO tbl_recipe_categories (recipe_id, category_id) VALUES
    (1, 5), (2, 6), (3, 5), (4, 7), (5, 8), (6, 9), (7, 10), (8, 11), (9, 4);

CREATE TABLE tbl_recipe_menus (
    recipe_id INTEGER NOT NULL,
    menu_id   INTEGER NOT NULL,
    PRIMARY KEY (recipe_id, menu_id)
);

INSERT INTO tbl_recipe_menus (recipe_id, menu_id) VALUES
    (1, 2), (2, 2), (3, 2), (4, 2), (4, 3), (5, 3), (5, 4), (6, 2), (6, 3),
    (7, 1), (7, 4), (8, 1), (8, 4), (9, 3), (9, 4);

CREATE TABLE tbl_recipe_appliances (
    recipe_id    INTEGER NOT NULL,
    appliance_id INTEGER NOT NULL,
    PRIMARY KEY (recipe_id, appliance_id)
);

INSERT INTO tbl_recipe_appliances (recipe_id, appliance_id) VALUES
    (1, 1), (2, 1), (3, 1), (4, 3), (4, 5), (5, 2), (6, 1), (7, 4), (7, 5), (8, 2), (8, 4), (9, 1);

-- one row a recipe's ingredient; qty for the recipe's portions (0 with the unit 'по вкусу')
CREATE TABLE tbl_recipe_composition (
    component_id  INTEGER PRIMARY KEY,
    recipe_id     INTEGER NOT NULL,
    ingredient_id INTEGER NOT NULL,
    qty           REAL NOT NULL DEFAULT 0,
    unit_id       INTEGER NOT NULL
);

INSERT INTO tbl_recipe_composition (component_id, recipe_id, ingredient_id, qty, unit_id) VALUES
    -- 1 Борщ украинский (6 portions)
    (1,  1, 11, 500, 1),
    (2,  1, 4,  2,   5),
    (3,  1, 1,  3,   5),
    (4,  1, 5,  300, 1),
    (5,  1, 2,  1,   5),
    (6,  1, 3,  1,   5),
    (7,  1, 27, 2,   6),
    (8,  1, 30, 2.5, 4),
    (9,  1, 25, 0,   12),
    -- 2 Окрошка на кефире (4 portions)
    (10, 2, 6,  2,   5),
    (11, 2, 7,  200, 1),
    (12, 2, 1,  3,   5),
    (13, 2, 16, 4,   5),
    (14, 2, 14, 300, 1),
    (15, 2, 18, 1,   4),
    (16, 2, 8,  1,   11),
    (17, 2, 25, 0,   12),
    -- 3 Куриный суп с лапшой (6 portions)
    (18, 3, 12, 500, 1),
    (19, 3, 21, 150, 1),
    (20, 3, 1,  2,   5),
    (21, 3, 2,  1,   5),
    (22, 3, 3,  1,   5),
    (23, 3, 30, 2,   4),
    (24, 3, 25, 1,   7),
    -- 4 Котлеты по-домашнему (4 portions)
    (25, 4, 13, 500, 1),
    (26, 4, 3,  1,   5),
    (27, 4, 16, 1,   5),
    (28, 4, 22, 100, 1),
    (29, 4, 17, 100, 3),
    (30, 4, 9,  2,   9),
    (31, 4, 28, 3,   6),
    (32, 4, 29, 1,   10),
    -- 5 Скумбрия, запеченная с лимоном (2 portions)
    (33, 5, 15, 2,   5),
    (34, 5, 24, 1,   5),
    (35, 5, 28, 1,   6),
    (36, 5, 25, 0,   12),
    -- 6 Картофельное пюре (4 portions)
    (37, 6, 1,  1,   2),
    (38, 6, 17, 200, 3),
    (39, 6, 19, 50,  1),
    (40, 6, 25, 1,   7),
    -- 7 Блины на молоке (4 portions)
    (41, 7, 17, 500, 3),
    (42, 7, 16, 2,   5),
    (43, 7, 20, 1.5, 8),
    (44, 7, 26, 2,   6),
    (45, 7, 25, 1,   10),
    (46, 7, 28, 2,   6),
    -- 8 Шарлотка с яблоками (8 portions)
    (47, 8, 23, 4,   5),
    (48, 8, 16, 4,   5),
    (49, 8, 26, 1,   8),
    (50, 8, 20, 1,   8),
    -- 9 Винегрет (6 portions)
    (51, 9, 4,  2,   5),
    (52, 9, 1,  3,   5),
    (53, 9, 2,  2,   5),
    (54, 9, 10, 3,   5),
    (55, 9, 5,  200, 1),
    (56, 9, 28, 3,   6);

-- cooking steps; image_id > 0 shows the picture at url
CREATE TABLE tbl_recipe_cooking (
    direction_id INTEGER PRIMARY KEY,
    recipe_id    INTEGER NOT NULL,
    num          INTEGER NOT NULL,
    steptext     TEXT NOT NULL,
    image_id     INTEGER NOT NULL DEFAULT 0,
    url          TEXT NOT NULL DEFAULT ''
);

INSERT INTO tbl_recipe_cooking (direction_id, recipe_id, num, steptext) VALUES
    (1,  1, 1, 'Залейте говядину холодной водой, доведите до кипения, снимите пену и варите бульон 1,5 часа.'),
    (2,  1, 2, 'Свеклу натрите на крупной терке и потушите с томатной пастой 10 минут.'),
    (3,  1, 3, 'Добавьте в бульон нарезанный картофель и нашинкованную капусту, варите 15 минут.'),
    (4,  1, 4, 'Обжарьте лук с морковью, переложите в кастрюлю вместе со свеклой, посолите и варите еще 10 минут.'),
    (5,  2, 1, 'Отварите картофель и яйца, остудите.'),
    (6,  2, 2, 'Нарежьте кубиками картофель, яйца, огурцы, редис и колбасу, мелко порубите укроп.'),
    (7,  2, 3, 'Сложите все в кастрюлю, посолите и залейте холодным кефиром.'),
    (8,  3, 1, 'Сварите бульон из курицы, курицу выньте и разберите на волокна.'),
    (9,  3, 2, 'Добавьте в бульон картофель, морковь и лук, варите 15 минут.'),
    (10, 3, 3, 'Всыпьте лапшу, верните мясо, посолите и варите до готовности лапши.'),
    (11, 4, 1, 'Размочите хлеб в молоке и отожмите.'),
    (12, 4, 2, 'Смешайте фарш с хлебом, яйцом, мелко рубленым луком и чесноком, посолите и поперчите.'),
    (13, 4, 3, 'Сформуйте котлеты и обжарьте на масле по 5-6 минут с каждой стороны.'),
    (14, 5, 1, 'Выпотрошите рыбу, промойте и обсушите.'),
    (15, 5, 2, 'Натрите скумбрию солью, вложите внутрь дольки лимона, смажьте маслом.'),
    (17, 6, 1, 'Очистите картофель и отварите в подсоленной воде до мягкости.'),
    (18, 6, 2, 'Слейте воду, добавьте горячее молоко и масло, разомните до однородности.'),
    (19, 7, 1, 'Взбейте яйца с сахаром и солью, влейте половину молока.'),
    (20, 7, 2, 'Постепенно вмешайте муку, затем оставшееся молоко и масло; дайте тесту постоять 15 минут.'),
    (21, 7, 3, 'Выпекайте тонкие блины на горячей сковороде с двух сторон.'),
    (22, 8, 1, 'Взбейте яйца с сахаром миксером в пышную массу, аккуратно вмешайте муку.'),
    (23, 8, 2, 'Нарежьте яблоки дольками, выложите в форму и залейте тестом.'),
    (24, 8, 3, 'Выпекайте в духовке при 180 градусах около 40 минут.'),
    (25, 9, 1, 'Отварите свеклу, картофель и морковь до готовности, остудите и очистите.'),
    (26, 9, 2, 'Нарежьте овощи и соленые огурцы кубиками, капусту мелко нашинкуйте.'),
    (27, 9, 3, 'Заправьте растительным маслом и перемешайте.');

INSERT INTO tbl_recipe_cooking (direction_id, recipe_id, num, steptext, image_id, url) VALUES
    (16, 5, 3, 'Запекайте в духовке при 200 градусах 25-30 минут.', 1, 'http://localhost:8080/img/steps/16.jpg');

------------------------------------------------------------------------------------------------
-- Comments. AUTOINCREMENT: Utility reads and sets this table's sqlite_sequence; a comment written
-- on this device gets comment_id = sequence + Recipe.USER_COMMENTS_BASE (30000).
-- rate: the comment's usefulness from everybody's votes; myrate: this user's vote on it.
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_comments (
    comment_id INTEGER PRIMARY KEY AUTOINCREMENT,
    recipe_id  INTEGER NOT NULL,
    author_id  INTEGER NOT NULL DEFAULT 0,
    user_name  TEXT NOT NULL DEFAULT '',
    comment    TEXT NOT NULL DEFAULT '',
    dt         TEXT NOT NULL DEFAULT '',
    rate       INTEGER NOT NULL DEFAULT 0,
    myrate     INTEGER NOT NULL DEFAULT 0
);

INSERT INTO tbl_comments (comment_id, recipe_id, author_id, user_name, comment, dt, rate) VALUES
    (1,  1, 201, 'Светлана',  'Варю по этому рецепту уже третий раз, вся семья довольна!', '2018-01-20', 5),
    (2,  1, 202, 'Игорь',     'Добавил немного чеснока в конце, получилось отлично.', '2018-01-25', 3),
    (3,  1, 203, 'Наталья',   'Свеклу лучше тушить с каплей уксуса, тогда цвет яркий.', '2018-02-02', 7),
    (4,  1, 204, 'Дмитрий',   'Долго, но оно того стоит.', '2018-02-11', 0),
    (5,  1, 205, 'Анна',      'Мне показалось пресновато, соли нужно больше.', '2018-02-19', -1),
    (6,  1, 206, 'Кирилл',    'Лучший борщ, который я пробовал.', '2018-03-01', 2),
    (7,  1, 207, 'Татьяна',   'Подавала со сметаной и пампушками, гости просили добавки.', '2018-03-12', 4),
    (8,  2, 201, 'Светлана',  'На кефире окрошка получается даже вкуснее, чем на квасе.', '2018-02-10', 2),
    (9,  2, 208, 'Павел',     'Добавьте немного горчицы для остроты.', '2018-06-05', 1),
    (10, 4, 202, 'Игорь',     'Котлеты получились очень сочные.', '2018-03-10', 4),
    (11, 4, 203, 'Наталья',   'Я еще добавляю тертый кабачок.', '2018-03-15', 1),
    (12, 7, 205, 'Анна',      'Первый блин не комом! Спасибо за рецепт.', '2018-04-25', 6),
    (13, 8, 207, 'Татьяна',   'Яблоки лучше брать кислые, антоновку.', '2018-05-12', 3),
    (14, 5, 208, 'Павел',     'Пекла в фольге, рыба получилась очень нежной.', '2018-03-20', 2);

CREATE VIEW v_comments AS
SELECT comment_id, recipe_id, author_id, user_name, comment, dt, rate, myrate FROM tbl_comments;

------------------------------------------------------------------------------------------------
-- Facts shown on the home screen
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_facts (
    fact_id INTEGER PRIMARY KEY,
    descr   TEXT NOT NULL
);

INSERT INTO tbl_facts (fact_id, descr) VALUES
    (1, 'Картофель попал в Россию при Петре I, но широко распространился только в середине XIX века.'),
    (2, 'Мед не портится: в древнеегипетских гробницах находили мед, пригодный в пищу спустя тысячи лет.'),
    (3, 'Чтобы лук не щипал глаза, подержите его перед нарезкой несколько минут в холодильнике.'),
    (4, 'Свежее яйцо в стакане с водой тонет, а несвежее всплывает.'),
    (5, 'Морковь становится полезнее после варки: из нее лучше усваивается каротин.');

CREATE VIEW v_facts AS
SELECT fact_id, descr FROM tbl_facts;

------------------------------------------------------------------------------------------------
-- Views over recipes
------------------------------------------------------------------------------------------------
-- fav: 1 when in tbl_favorites; commentCount: its comments; cats, menus, components: comma lists
-- of category ids (with the parent of each subcategory), menu ids and ingredient ids.
CREATE VIEW v_recipes AS
SELECT r.recipe_id,
       r.title,
       r.title_lower,
       r.descr,
       r.imgUrl,
       r.author_id,
       r.author,
       r.avatar,
       r.duration,
       r.portions,
       r.caloric,
       r.weigth,
       r.protein,
       r.fat,
       r.carbohydrate,
       r.rlike,
       r.rdislike,
       r.myrate,
       r.notes,
       r.dt,
       EXISTS (SELECT 1 FROM tbl_favorites f WHERE f.recipe_id = r.recipe_id) AS fav,
       (SELECT COUNT(1) FROM tbl_comments c WHERE c.recipe_id = r.recipe_id) AS commentCount,
       (SELECT GROUP_CONCAT(id) FROM (
            SELECT rc.category_id AS id FROM tbl_recipe_categories rc WHERE rc.recipe_id = r.recipe_id
            UNION
            SELECT c.parent_id FROM tbl_recipe_categories rc
                JOIN tbl_categories c ON c.category_id = rc.category_id
            WHERE rc.recipe_id = r.recipe_id AND c.parent_id > 0)) AS cats,
       (SELECT GROUP_CONCAT(rm.menu_id) FROM tbl_recipe_menus rm WHERE rm.recipe_id = r.recipe_id) AS menus,
       (SELECT GROUP_CONCAT(DISTINCT rc.ingredient_id) FROM tbl_recipe_composition rc
        WHERE rc.recipe_id = r.recipe_id) AS components
FROM tbl_recipes r;

-- component: the ingredient's name; unit: the unit's form for 1 (Units picks the form for a count)
CREATE VIEW v_recipe_composition AS
SELECT rc.component_id,
       rc.recipe_id,
       rc.ingredient_id,
       i.name AS component,
       rc.qty,
       rc.unit_id,
       u.form1 AS unit,
       i.group_id,
       g.name AS group_name
FROM tbl_recipe_composition rc
    JOIN tbl_ingredients i ON i.ingredient_id = rc.ingredient_id
    LEFT JOIN tbl_ingredients_groups g ON g.group_id = i.group_id
    LEFT JOIN tbl_units u ON u.unit_id = rc.unit_id
ORDER BY rc.recipe_id, rc.component_id;

CREATE VIEW v_recipe_cooking AS
SELECT direction_id, recipe_id, num, steptext, image_id, url
FROM tbl_recipe_cooking
ORDER BY recipe_id, num;

CREATE VIEW v_recipe_menus AS
SELECT rm.recipe_id, m.menu_id, m.name
FROM tbl_recipe_menus rm JOIN tbl_menus m ON m.menu_id = rm.menu_id
ORDER BY rm.recipe_id, m.menu_id;

CREATE VIEW v_recipe_appliances AS
SELECT ra.recipe_id, a.appliance_id, a.name
FROM tbl_recipe_appliances ra JOIN tbl_appliances a ON a.appliance_id = ra.appliance_id
ORDER BY ra.recipe_id, a.appliance_id;

------------------------------------------------------------------------------------------------
-- Shopping list (classes.Shopping): one row an ingredient added from a recipe, qty already scaled
-- to the chosen portions; checked 1 when bought
------------------------------------------------------------------------------------------------
CREATE TABLE tbl_shopping_list (
    id            INTEGER PRIMARY KEY,
    recipe_id     INTEGER NOT NULL,
    ingredient_id INTEGER NOT NULL,
    unit_id       INTEGER NOT NULL,
    qty           REAL NOT NULL DEFAULT 0,
    checked       INTEGER NOT NULL DEFAULT 0
);

CREATE VIEW v_shopping_list AS
SELECT s.id,
       s.recipe_id,
       r.title AS recipe_name,
       i.group_id,
       g.name AS group_name,
       g.sort AS group_sort,
       s.ingredient_id,
       i.name AS title,
       s.unit_id,
       u.form1 AS unit,
       s.qty,
       s.checked
FROM tbl_shopping_list s
    JOIN tbl_recipes r ON r.recipe_id = s.recipe_id
    JOIN tbl_ingredients i ON i.ingredient_id = s.ingredient_id
    LEFT JOIN tbl_ingredients_groups g ON g.group_id = i.group_id
    LEFT JOIN tbl_units u ON u.unit_id = s.unit_id;

COMMIT;

PRAGMA user_version = 1;
