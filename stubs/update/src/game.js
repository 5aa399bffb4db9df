cc.log("game start 1.0.1");
